package com.selleza.tasks;

import java.util.UUID;

import lombok.Value;

/**
 * A piece of device work: what is to be done, for which device or update, and for a deletion
 * its flag. Equal tasks are the same task.
 */
@Value
public class DeviceTask {
    Kind kind;
    UUID target;
    boolean flag;

    public enum Kind {
        FETCH_STATUS, UPDATE_CONFIG, CHECK_VERSION_AND_UPDATES, RRD_UPDATE,
        UPDATE_SYSTEM, CHECK_UPDATE_RESULT, UPDATE_ALIASES, DELETE_DEVICE
    }
}
