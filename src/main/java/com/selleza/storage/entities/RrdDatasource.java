/*
 * An empty class with no fields, constructors or methods of its own.
 */
package com.selleza.storage.entities;

public class RrdDatasource {
}
