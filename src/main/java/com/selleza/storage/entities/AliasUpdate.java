/*
 * Stored record of one alias update of a device: a UUID key, the device kept as an id reference,
 * and the update's current state.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity("aliasUpdates")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AliasUpdate {
    @Id
    private UUID id;
    @Reference(idOnly = true)
    private Device device;
    private AliasUpdateStatus status;

    public enum AliasUpdateStatus {
        REQUESTED, UPDATING, SUCCEEDED, FAILED, INTERRUPTED
    }
}
