/*
 * Contract for device tags: listing them and adding or removing a tag for chosen devices or for
 * all devices, each change returning a long count.
 */
package com.selleza.services;

import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.Tag;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface DeviceTagService {
    List<DeviceTag> getAllTags();

    long addTagToDevices(Tag tag, Set<UUID> deviceIds);

    long removeTagFromDevices(Tag tag, Set<UUID> deviceIds);

    long removeTagFromAllDevices(Tag tag);
}
