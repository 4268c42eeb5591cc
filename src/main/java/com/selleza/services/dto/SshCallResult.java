/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.selleza.services.dto;

public class SshCallResult {
}
