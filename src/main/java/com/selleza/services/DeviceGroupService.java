/*
 * Declares device group management and the per-user access checks that decide which devices and
 * groups the current or a given user may reach.
 */
package com.selleza.services;

import com.selleza.services.dto.DeviceGroupCreateRequest;
import com.selleza.services.dto.DeviceGroupUpdateRequest;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.User;

import dev.morphia.query.Query;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

public interface DeviceGroupService {

    /**
     * ConfigServiceImpl passes "device" as fieldName, the field that holds a config's device, so
     * the added restriction applies to that field.
     */
    void addFilterToQueryToLimitDevicesOfCurrentUser(Query<?> query, String fieldName);

    DeviceGroup getFromIdOrDefault(UUID groupId);

    boolean canCurrentUserAccessAllSpecifiedDeviceGroups(UUID... groupIds);

    boolean canCurrentUserAccessAllSpecifiedDeviceGroups(Collection<UUID> groupIds);

    DeviceGroup create(DeviceGroupCreateRequest request);

    void delete(UUID groupId);

    DeviceGroup update(DeviceGroupUpdateRequest request);

    DeviceGroup getById(UUID groupId);

    List<DeviceGroup> getAll();

    List<DeviceGroup> getAllForUser(User currentUser);

    void addUsers(UUID groupId, Set<UUID> users);

    void removeUsers(UUID groupId, Set<UUID> users);

    void moveDevices(UUID groupId, Set<UUID> devices);

    boolean canCurrentUserAccessAllSpecifiedDevices(Collection<UUID> devices);

    boolean canUserAccessAllSpecifiedDevices(User currentUser, Collection<UUID> devices);

    /**
     * ConfigServiceImpl reads a true left value as no limit and otherwise treats the right
     * collection as the devices the user may see.
     */
    Pair<Boolean, Collection<Device>> getAllDevicesCurrentUserIsLimitedTo();

    boolean canCurrentUserAccessAllDeviceGroups();
}
