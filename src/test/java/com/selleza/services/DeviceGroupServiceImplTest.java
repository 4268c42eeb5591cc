/*
 * Tests DeviceGroupService: which groups and devices a signed-in user, a given user, or no one at
 * all may reach, and how the default group, moving devices, renaming and deleting a group behave.
 * The fields are initialized per test instance, so each test gets its own injector and database.
 */
package com.selleza.services;

import static com.selleza.TestMongo.as;
import static com.selleza.TestMongo.device;
import static com.selleza.TestMongo.group;
import static com.selleza.TestMongo.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.TestMongo;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.DeviceGroupUpdateRequest;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.User;
import com.google.inject.Injector;

import dev.morphia.Datastore;
import dev.morphia.query.experimental.filters.Filters;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class DeviceGroupServiceImplTest {
    private final Injector injector = TestMongo.injector();
    private final DeviceGroupService groups = injector.getInstance(DeviceGroupService.class);

    @Test
    void usersAccessTheGroupsThatHoldThem() throws Exception {
        User admin = user(injector, "admin");
        User limited = user(injector, "limited");
        DeviceGroup a = group(injector, "A", admin, limited);
        DeviceGroup b = group(injector, "B", admin);
        Device inA = device(injector, "fw-a", a);
        Device inB = device(injector, "fw-b", b);
        Set<UUID> both = Set.of(inA.getId(), inB.getId());

        // admin belongs to both groups that exist and is expected to have access to all: a true
        // flag with an empty device list.
        as(admin, () -> {
            assertTrue(groups.canCurrentUserAccessAllDeviceGroups());
            assertEquals(Pair.of(true, List.of()), groups.getAllDevicesCurrentUserIsLimitedTo());
            assertTrue(groups.canCurrentUserAccessAllSpecifiedDevices(both));
            return null;
        });
        as(limited, () -> {
            assertFalse(groups.canCurrentUserAccessAllDeviceGroups());
            // limited belongs only to A, so only fw-a is listed.
            assertEquals(List.of(inA.getId()), groups.getAllDevicesCurrentUserIsLimitedTo().getRight().stream().map(Device::getId).toList());
            assertTrue(groups.canCurrentUserAccessAllSpecifiedDeviceGroups(a.getId()));
            // One group out of reach makes the whole check false.
            assertFalse(groups.canCurrentUserAccessAllSpecifiedDeviceGroups(a.getId(), b.getId()));
            assertTrue(groups.canCurrentUserAccessAllSpecifiedDevices(Set.of(inA.getId())));
            assertFalse(groups.canCurrentUserAccessAllSpecifiedDevices(both));
            assertEquals(List.of("A"), groups.getAllForUser(limited).stream().map(DeviceGroup::getName).toList());
            return null;
        });
        // Called with no subject signed in. Afterwards limited reaches no device, which the check
        // that takes the user explicitly shows.
        groups.removeUsers(a.getId(), Set.of(limited.getId()));
        assertFalse(groups.canUserAccessAllSpecifiedDevices(limited, Set.of(inA.getId())));
        // No one signed in
        assertFalse(groups.canCurrentUserAccessAllDeviceGroups());
        // With no one signed in, every check fails and the pair is false with an empty list.
        assertFalse(groups.canCurrentUserAccessAllSpecifiedDeviceGroups(a.getId()));
        assertEquals(Pair.of(false, List.of()), groups.getAllDevicesCurrentUserIsLimitedTo());
    }

    @Test
    void deletingAGroupMovesItsDevicesToTheDefaultGroup() {
        // A random id and null both give the default group, and the two calls return the same
        // group.
        DeviceGroup defaultGroup = groups.getFromIdOrDefault(UUID.randomUUID());
        assertTrue(defaultGroup.isDefaultGroup());
        assertEquals(defaultGroup.getId(), groups.getFromIdOrDefault(null).getId());
        DeviceGroup branch = group(injector, "Branch");
        Device device = device(injector, "fw", defaultGroup);
        // The device moves out of the default group into branch before branch is deleted.
        groups.moveDevices(branch.getId(), Set.of(device.getId()));
        assertEquals("Office", groups.update(new DeviceGroupUpdateRequest(branch.getId(), "Office")).getName());

        groups.delete(branch.getId());
        Datastore datastore = injector.getInstance(Datastore.class);
        // Deleting branch sends its device back to the default group.
        assertEquals(defaultGroup.getId(), datastore.find(Device.class).filter(Filters.eq("id", device.getId())).first().getGroup());
        assertThrows(EntityNotFoundException.class, () -> groups.getById(branch.getId()));
        // Only the default group remains.
        assertEquals(1, groups.getAll().size());
    }
}
