/*
 * Stored record of one system update of a device: a UUID key, an id reference to the device, and
 * the current state, which includes a rebooting stage that alias updates lack.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity("deviceUpdates")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DeviceUpdate {
    @Id
    private UUID id;
    @Reference(idOnly = true)
    private Device device;
    private DeviceUpdateStatus status;

    public enum DeviceUpdateStatus {
        REQUESTED, UPDATING, REBOOTING, SUCCEEDED, FAILED, INTERRUPTED
    }
}
