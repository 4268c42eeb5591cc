/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.selleza.storage.entities;

public class Permission {
}
