/*
 * Contract for device updates: finding requested and unfinished ones and marking one interrupted.
 */
package com.selleza.services;

import com.selleza.storage.entities.DeviceUpdate;

import java.util.Collection;

public interface DeviceUpdateService {
    Collection<DeviceUpdate> getRequestedUpdates();

    Collection<DeviceUpdate> getUnfinishedUpdates();

    void markInterrupted(DeviceUpdate update);
}
