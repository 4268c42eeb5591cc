package com.selleza.services;

import com.selleza.tasks.DeviceTask;

public interface DeviceTaskService {
    /**
     * Returns false when an equal task is already queued or running.
     */
    boolean putTaskIfNotAlreadyQueued(DeviceTask task);
}
