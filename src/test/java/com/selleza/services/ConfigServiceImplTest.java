/*
 * Tests ConfigService against a database of its own: saving configs, finding a device's latest
 * one, parsing VPN entries, searching, and listing each device's latest config. Results are
 * limited to the device groups of the signed-in user.
 */
package com.selleza.services;

import static com.selleza.TestMongo.as;
import static com.selleza.TestMongo.device;
import static com.selleza.TestMongo.group;
import static com.selleza.TestMongo.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.TestMongo;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.User;
import com.google.inject.Injector;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class ConfigServiceImplTest {
    /**
     * One OpenVPN server with vpnid 1 and one client with vpnid 2; the rich config is expected to
     * list them as "server1" and "client2".
     */
    private static final String VPN_CONFIG = "<opnsense><openvpn><openvpn-server><vpnid>1</vpnid></openvpn-server>"
            + "<openvpn-client><vpnid>2</vpnid></openvpn-client></openvpn></opnsense>";

    @Test
    void configsAreSavedFoundAndLimitedToTheUsersGroups() throws Exception {
        Injector injector = TestMongo.injector();
        ConfigService configs = injector.getInstance(ConfigService.class);
        User admin = user(injector, "admin");
        User limited = user(injector, "limited");
        // admin belongs to groups A and B, and limited only to A, so limited sees fw-a alone.
        Device a = device(injector, "fw-a", group(injector, "A", admin, limited));
        Device b = device(injector, "fw-b", group(injector, "B", admin));
        configs.save(new Config(a, "<opnsense/>"));
        configs.save(new Config(b, "<opnsense/>"));
        // The pause gives latest a later createdAt than the two earlier configs, which are already
        // built and saved.
        Thread.sleep(5);
        Config latest = new Config(a, VPN_CONFIG);
        configs.save(latest);

        as(admin, () -> {
            assertEquals(latest.getId(), configs.getLatestForDevice(a.getId()).getId());
            assertEquals(List.of("server1", "client2"), configs.getLatestRichConfigForDevice(a.getId()).getVpnConfigs());
            assertTrue(configs.requestConfigCheckForDevice(a.getId()));
            // Both configs of fw-a match the search.
            assertEquals(2, configs.search(new ConfigsSearchDto(List.of(a.getId()))).size());
            // Each latest config comes back as a Document with the device embedded; it is keyed
            // here by hostname, one entry per device.
            Map<Object, Document> latestByDevice = configs.getAllLatestConfigs()
                    .collect(Collectors.toMap(config -> ((Document) config.get("device")).get("hostname"), config -> config));
            assertEquals(2, latestByDevice.size());
            assertEquals(VPN_CONFIG, latestByDevice.get("fw-a").get("content"));
            // The embedded device holds just the id, hostname, domain and address, not tags, group
            // or check times.
            assertEquals(new Document("_id", a.getId()).append("hostname", "fw-a").append("domain", "example.org")
                    .append("connectionAddress", new Document("host", "fw-a.example.org").append("port", 22)),
                    latestByDevice.get("fw-a").get("device"));
            // An unknown device id throws rather than returning null.
            assertThrows(EntityNotFoundException.class, () -> configs.getLatestRichConfigForDevice(UUID.randomUUID()));
            // as takes a Callable, so the block returns null.
            return null;
        });
        as(limited, () -> {
            // limited sees only fw-a's two configs out of three, and a search for fw-b yields an
            // empty list rather than an error.
            assertEquals(2, configs.getAll().size());
            assertEquals(List.of(), configs.search(new ConfigsSearchDto(List.of(b.getId()))));
            assertEquals(List.of("fw-a"), configs.getAllLatestConfigs()
                    .map(config -> ((Document) config.get("device")).get("hostname")).collect(Collectors.toList()));
            return null;
        });
    }
}
