/*
 * An empty class with no fields, constructors or methods of its own.
 */
package com.selleza.services.dto;

public class SshConnectionInfo {
}
