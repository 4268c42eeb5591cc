/*
 * Immutable per-tag summary: the tag, a count, and the ids and names of devices.
 */
package com.selleza.storage.entities;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DeviceTag {
    private final Tag tag;
    private final int count;
    private final List<UUID> devices;
    private final List<String> names;
}
