/*
 * Builds DeviceTask values. The four periodic kinds and deletion target a device id, while update
 * and alias tasks target the id of their DeviceUpdate or AliasUpdate record. Only the deletion
 * task takes a flag from the caller; every other one sets it false.
 */
package com.selleza.tasks;

import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.tasks.DeviceTask.Kind;

import java.util.UUID;

public class TaskFactory {

    /**
     * The same id gives an equal task, since DeviceTask is a Lombok value.
     */
    public DeviceTask createFetchStatusTask(UUID deviceId) {
        return new DeviceTask(Kind.FETCH_STATUS, deviceId, false);
    }

    public DeviceTask createUpdateConfigTask(UUID deviceId) {
        return new DeviceTask(Kind.UPDATE_CONFIG, deviceId, false);
    }

    public DeviceTask createCheckVersionAndUpdatesTask(UUID deviceId) {
        return new DeviceTask(Kind.CHECK_VERSION_AND_UPDATES, deviceId, false);
    }

    public DeviceTask createRrdUpdateTask(UUID deviceId) {
        return new DeviceTask(Kind.RRD_UPDATE, deviceId, false);
    }

    public DeviceTask createUpdateSystemTask(DeviceUpdate update) {
        return new DeviceTask(Kind.UPDATE_SYSTEM, update.getId(), false);
    }

    /**
     * Shares its target with createUpdateSystemTask but not its kind, so the two tasks are not
     * equal.
     */
    public DeviceTask createCheckUpdateResult(DeviceUpdate update) {
        return new DeviceTask(Kind.CHECK_UPDATE_RESULT, update.getId(), false);
    }

    public DeviceTask createUpdateAliasesTask(AliasUpdate update) {
        return new DeviceTask(Kind.UPDATE_ALIASES, update.getId(), false);
    }

    /**
     * The flag takes part in equality, so one device with true and with false gives two distinct
     * tasks.
     */
    public DeviceTask createDeleteDeviceTask(UUID deviceId, boolean flag) {
        return new DeviceTask(Kind.DELETE_DEVICE, deviceId, flag);
    }
}
