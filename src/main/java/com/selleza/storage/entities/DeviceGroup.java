/*
 * Stored group with an id drawn at creation, a name, the ids of users allowed into it, and a flag
 * marking the default group; devices point to it by id.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity("deviceGroups")
@Getter
@Setter
@NoArgsConstructor
public class DeviceGroup {
    @Id
    private UUID id = UUID.randomUUID();
    private String name;
    private Set<UUID> users = new HashSet<>();
    private boolean defaultGroup;
}
