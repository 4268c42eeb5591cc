/*
 * Contract for finding devices whose periodic work is due, returned as ids, and devices marked for
 * deletion, returned as entities.
 */
package com.selleza.services;

import com.selleza.storage.entities.Device;

import java.util.Collection;
import java.util.UUID;

public interface DeviceService {
    Collection<UUID> getDevicesWhichNeedStatusCheck();

    Collection<UUID> getDevicesWhichNeedConfigCheck();

    Collection<UUID> getDevicesWhichNeedUpdatesCheck();

    Collection<UUID> getDevicesWhichNeedRrdUpdate();

    Collection<Device> getDevicesForDeletion();
}
