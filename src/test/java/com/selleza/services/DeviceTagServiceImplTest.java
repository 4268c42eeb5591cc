/*
 * Checks that adding, counting and removing tags only reaches devices in the current user's
 * groups. The admin belongs to groups A and B, while the limited user belongs only to A; d1 and d2
 * are in A and d3 is in B. Each block runs under one user via as, which passes back the callable's
 * result.
 */
package com.selleza.services;

import static com.selleza.TestMongo.as;
import static com.selleza.TestMongo.device;
import static com.selleza.TestMongo.group;
import static com.selleza.TestMongo.user;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selleza.TestMongo;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.Tag;
import com.selleza.storage.entities.User;
import com.google.inject.Injector;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DeviceTagServiceImplTest {

    @Test
    void tagsAreAddedCountedAndRemovedWithinTheUsersGroups() throws Exception {
        Injector injector = TestMongo.injector();
        DeviceTagService tags = injector.getInstance(DeviceTagService.class);
        User admin = user(injector, "admin");
        User limited = user(injector, "limited");
        DeviceGroup shared = group(injector, "A", admin, limited);
        UUID d1 = device(injector, "fw1", shared).getId();
        UUID d2 = device(injector, "fw2", shared).getId();
        UUID d3 = device(injector, "fw3", group(injector, "B", admin)).getId();

        as(admin, () -> {
            assertEquals(2, tags.addTagToDevices(new Tag("Web"), Set.of(d1, d2)));
            // Tagging devices that already carry this exact name adds nothing, so the count is
            // zero.
            assertEquals(0, tags.addTagToDevices(new Tag("Web"), Set.of(d1, d2)));
            // A name differing only in case counts as a new name on d1, but it shares the slug
            // web. The tag is then Web on d1 and d2 plus web on d1, which gives the count of 3.
            assertEquals(1, tags.addTagToDevices(new Tag("web"), Set.of(d1)));
            DeviceTag web = tags.getAllTags().get(0);
            assertEquals("web", web.getTag().getSlug());
            assertEquals(3, web.getCount());
            assertEquals(Set.of(d1, d2), Set.copyOf(web.getDevices()));
            assertEquals(List.of("Web", "web"), web.getNames());
            assertEquals(1, tags.removeTagFromDevices(new Tag("Web"), Set.of(d1)));
            // Web was already taken off d1, so only d2 is left to untag.
            assertEquals(1, tags.removeTagFromAllDevices(new Tag("Web")));
            return tags.addTagToDevices(new Tag("Db"), Set.of(d3));
        });
        as(limited, () -> {
            // This user is only in group A, so d3 is skipped and only d1 gets tagged.
            assertEquals(1, tags.addTagToDevices(new Tag("Db"), Set.of(d1, d3)));
            // Two tags are visible, web and Db, each on d1 alone; Db on d3 stays hidden from this
            // user.
            assertEquals(List.of(1, 1), tags.getAllTags().stream().map(DeviceTag::getCount).toList());
            assertEquals(1, tags.removeTagFromAllDevices(new Tag("Db")));
            return null;
        });
        assertEquals(List.of(d3), as(admin, tags::getAllTags).get(0).getDevices());
    }
}
