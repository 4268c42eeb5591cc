/*
 * Unchecked exception thrown when a lookup by id finds nothing, as in
 * DeviceGroupServiceImpl.getById.
 */
package com.selleza.exceptions;

public class EntityNotFoundException extends RuntimeException {
    public EntityNotFoundException(String message) {
        super(message);
    }
}
