/*
 * Manages device groups and decides which devices the current user may reach. The current user
 * comes from the Shiro subject through UserService.getCurrentUser. getAllForUser finds the groups
 * whose users list holds that user's id. A user listed in every group counts as unrestricted. The
 * query filter, the device checks and the limited-device list all build on these two lookups. A
 * group flagged defaultGroup is found or created on demand and receives the devices of deleted
 * groups.
 */
package com.selleza.services;

import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.DeviceGroupCreateRequest;
import com.selleza.services.dto.DeviceGroupUpdateRequest;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.User;

import dev.morphia.Datastore;
import dev.morphia.UpdateOptions;
import dev.morphia.query.Query;
import dev.morphia.query.experimental.filters.Filters;
import dev.morphia.query.experimental.updates.UpdateOperators;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A user can access the groups whose users hold his id; with no one signed in, none.
 */
public class DeviceGroupServiceImpl implements DeviceGroupService {
    private final Datastore datastore;

    @Inject
    public DeviceGroupServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public void addFilterToQueryToLimitDevicesOfCurrentUser(Query<?> query, String fieldName) {
        Pair<Boolean, Collection<Device>> limitedTo = getAllDevicesCurrentUserIsLimitedTo();
        // An unrestricted user's query is left as is. Otherwise it is limited to the ids of
        // devices in the user's groups. With no one signed in that list is empty, so the query
        // matches nothing.
        if (!limitedTo.getLeft()) {
            query.filter(Filters.in(fieldName, limitedTo.getRight().stream().map(Device::getId).collect(Collectors.toList())));
        }
    }

    @Override
    public DeviceGroup getFromIdOrDefault(UUID groupId) {
        // A null or unknown id falls through to the default group; delete() passes null to reach
        // it directly.
        DeviceGroup group = findById(groupId);
        if (group != null) {
            return group;
        }
        // The first group flagged defaultGroup is used. If none exists, one named "Default" is
        // saved, so later calls find it.
        DeviceGroup defaultGroup = datastore.find(DeviceGroup.class).filter(Filters.eq("defaultGroup", true)).first();
        if (defaultGroup == null) {
            defaultGroup = new DeviceGroup();
            defaultGroup.setName("Default");
            defaultGroup.setDefaultGroup(true);
            datastore.save(defaultGroup);
        }
        return defaultGroup;
    }

    @Override
    public boolean canCurrentUserAccessAllSpecifiedDeviceGroups(UUID... groupIds) {
        return canCurrentUserAccessAllSpecifiedDeviceGroups(Arrays.asList(groupIds));
    }

    @Override
    public boolean canCurrentUserAccessAllSpecifiedDeviceGroups(Collection<UUID> groupIds) {
        // True only when every requested id is among the user's group ids. E.g. a user in groups A
        // and B asking for {A, C} gets false. An empty request gives true, and with no one signed
        // in any non-empty request gives false.
        return groupIds(getAllForUser(currentUser())).containsAll(groupIds);
    }

    @Override
    public DeviceGroup create(DeviceGroupCreateRequest request) {
        DeviceGroup group = new DeviceGroup();
        group.setName(request.getName());
        return datastore.save(group);
    }

    /**
     * The group's devices move to the default group.
     */
    @Override
    public void delete(UUID groupId) {
        // Looking the group up first means an unknown id throws EntityNotFoundException before any
        // device moves.
        DeviceGroup group = getById(groupId);
        UUID defaultGroupId = getFromIdOrDefault(null).getId();
        // multi(true) updates every device of the group, not only the first match. Devices move
        // before the group itself is deleted.
        datastore.find(Device.class).filter(Filters.eq("group", groupId))
                .update(UpdateOperators.set("group", defaultGroupId))
                .execute(new UpdateOptions().multi(true));
        datastore.delete(group);
    }

    @Override
    public DeviceGroup update(DeviceGroupUpdateRequest request) {
        // Only the name changes; the users and the default flag are kept as loaded.
        DeviceGroup group = getById(request.getId());
        group.setName(request.getName());
        return datastore.save(group);
    }

    @Override
    public DeviceGroup getById(UUID groupId) {
        DeviceGroup group = findById(groupId);
        if (group == null) {
            throw new EntityNotFoundException("No such device group");
        }
        return group;
    }

    @Override
    public List<DeviceGroup> getAll() {
        return datastore.find(DeviceGroup.class).iterator().toList();
    }

    @Override
    public List<DeviceGroup> getAllForUser(User currentUser) {
        // No signed-in user yields an empty list, which every access check here reads as no
        // access.
        if (currentUser == null) {
            return List.of();
        }
        // An eq filter on the users array matches groups whose list contains the id.
        return datastore.find(DeviceGroup.class).filter(Filters.eq("users", currentUser.getId())).iterator().toList();
    }

    @Override
    public void addUsers(UUID groupId, Set<UUID> users) {
        DeviceGroup group = getById(groupId);
        // Read-modify-save: the group is loaded, its users are changed in memory and the whole
        // group is saved back.
        group.getUsers().addAll(users);
        datastore.save(group);
    }

    @Override
    public void removeUsers(UUID groupId, Set<UUID> users) {
        DeviceGroup group = getById(groupId);
        group.getUsers().removeAll(users);
        datastore.save(group);
    }

    @Override
    public void moveDevices(UUID groupId, Set<UUID> devices) {
        // Sets the group of every listed device in one multi update. Ids without a device are
        // skipped, and groupId is used as given without looking the group up.
        datastore.find(Device.class).filter(Filters.in("id", devices))
                .update(UpdateOperators.set("group", groupId))
                .execute(new UpdateOptions().multi(true));
    }

    @Override
    public boolean canCurrentUserAccessAllSpecifiedDevices(Collection<UUID> devices) {
        return canUserAccessAllSpecifiedDevices(currentUser(), devices);
    }

    @Override
    public boolean canUserAccessAllSpecifiedDevices(User currentUser, Collection<UUID> devices) {
        // Users in every group pass without a device query.
        if (canUserAccessAllDeviceGroups(currentUser)) {
            return true;
        }
        // Counts the listed devices that sit in one of the user's groups and compares that with
        // the number of distinct ids requested. E.g. [d1, d1, d2] gives a target of 2; if only d1
        // is in the user's groups the count is 1 and the result is false. An empty collection
        // gives 0 == 0, which is true.
        return datastore.find(Device.class)
                .filter(Filters.in("id", devices), Filters.in("group", groupIds(getAllForUser(currentUser))))
                .count() == new HashSet<>(devices).size();
    }

    @Override
    public Pair<Boolean, Collection<Device>> getAllDevicesCurrentUserIsLimitedTo() {
        User user = currentUser();
        if (canUserAccessAllDeviceGroups(user)) {
            // true means unrestricted. In that case the list is empty and must not be read as no
            // devices.
            return Pair.of(true, List.of());
        }
        return Pair.of(false, datastore.find(Device.class)
                .filter(Filters.in("group", groupIds(getAllForUser(user)))).iterator().toList());
    }

    @Override
    public boolean canCurrentUserAccessAllDeviceGroups() {
        return canUserAccessAllDeviceGroups(currentUser());
    }

    private boolean canUserAccessAllDeviceGroups(User user) {
        // A null user is never unrestricted. With zero groups allMatch is true, so any signed-in
        // user counts as unrestricted.
        return user != null && getAll().stream().allMatch(group -> group.getUsers().contains(user.getId()));
    }

    private DeviceGroup findById(UUID groupId) {
        // first() gives null when nothing matches; callers turn that into the default group or an
        // exception.
        return datastore.find(DeviceGroup.class).filter(Filters.eq("id", groupId)).first();
    }

    private User currentUser() {
        return UserService.getCurrentUser(datastore);
    }

    private static Set<UUID> groupIds(List<DeviceGroup> groups) {
        // Collecting into a set drops duplicate ids.
        return groups.stream().map(DeviceGroup::getId).collect(Collectors.toSet());
    }
}
