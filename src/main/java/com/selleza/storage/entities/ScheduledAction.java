package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A system update of the device, to be requested at the given instant.
 */
@Entity("scheduledActions")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledAction {
    @Id
    private UUID id;
    @Reference(idOnly = true)
    private Device device;
    private Instant at;
}
