/*
 * Checks that log entries are stored, filtered and shown according to the current user's groups.
 * Entries are mailed when their severity reaches the minimum in the newest saved system settings.
 * JUnit builds a new instance per test method, so the injector, users and devices below are set up
 * again for every test. A GreenMail SMTP server on a free port receives the mails.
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
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.EmailNotificationsDefinition;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.LogEntry.Severity;
import com.selleza.storage.entities.MailConfiguration;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.SystemSettings;
import com.selleza.storage.entities.User;
import com.google.inject.Injector;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import dev.morphia.Datastore;

import jakarta.mail.internet.MimeMessage;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.shiro.authz.AuthorizationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class LogServiceImplTest {
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    private final Injector injector = TestMongo.injector();
    private final Datastore datastore = injector.getInstance(Datastore.class);
    private final LogService log = injector.getInstance(LogService.class);
    private final User admin = user(injector, "admin");
    private final User limited = user(injector, "limited");
    private final Device a = device(injector, "fw-a", group(injector, "A", admin, limited));
    private final Device b = device(injector, "fw-b", group(injector, "B", admin));

    /**
     * Saves settings with the mail sender, a WARNING minimum, one recipient, the Europe/Prague
     * zone and the medium24h format. The sleep keeps each save's timestamp after the previous one,
     * so the latest call decides what applies.
     */
    private void saveSystemSettings(boolean sendingDisabled, int port) throws InterruptedException {
        Thread.sleep(5);
        datastore.save(new SystemSettings(UUID.randomUUID(), Instant.now(),
                new MailConfiguration(sendingDisabled, "127.0.0.1", port, "hub@example.org"),
                new EmailNotificationsDefinition(Severity.WARNING, List.of("ops@example.org"), "Europe/Prague", "medium24h")));
    }

    private static List<UUID> ids(LogEntry... entries) {
        return ids(List.of(entries));
    }

    private static List<UUID> ids(List<LogEntry> entries) {
        return entries.stream().map(LogEntry::getId).toList();
    }

    /**
     * These params tie an entry to the device and add a detail param that filters and mail bodies
     * show.
     */
    private static Map<String, String> onDevice(Device device) {
        return Map.of("deviceId", device.getId().toString(), "detail", "timeout");
    }

    @Test
    void entriesAtTheMinimumLevelAreStoredAndMailed() throws Exception {
        int port = greenMail.getSmtp().getPort();
        saveSystemSettings(false, port);
        // INFO is below the WARNING minimum, so this entry sends no mail.
        log.addLogEntry(MessageCode.LOG_ENTRIES_DELETED, Severity.INFO);
        // This ERROR entry sends no mail either, since only one mail is expected in total.
        log.addLogEntry(MessageCode.SENDING_EMAIL_FAILED, Severity.ERROR);
        // Sending is switched off here, so the next ERROR entry is stored but not mailed.
        saveSystemSettings(true, port);
        log.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, Severity.ERROR);
        saveSystemSettings(false, port);
        log.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, Severity.WARNING, onDevice(a));

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertTrue(mails[0].getSubject().endsWith("[WARNING] SSH_DEVICE_ERROR_OCCURRED"));
        LogEntry entry = as(admin, () -> log.getAll(null, null, null, "detail", null)).get(0);
        // The medium24h format gives this pattern, shown in the zone from the settings.
        String createdAt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss VV").format(entry.getCreatedAt().atZone(ZoneId.of("Europe/Prague")));
        // Line ends become \n so each expected line can be matched together with its newline.
        String body = ((String) mails[0].getContent()).replace("\r\n", "\n");
        for (String line : List.of("Severity: WARNING", "Created at: " + createdAt, "Code: SSH_DEVICE_ERROR_OCCURRED",
                "Device: fw-a.example.org / fw-a.example.org:22", "  detail: timeout")) {
            assertTrue(body.contains(line + "\n"), line);
        }
        assertEquals(4, as(admin, () -> log.getAll(null, null, null, null, null)).size());
    }

    @Test
    void aFailedSendIsLogged() throws Exception {
        // The send is expected to fail connecting to port 1.
        saveSystemSettings(false, 1);
        log.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, Severity.ERROR);
        // The failure entry appears after the send attempt, so it is polled up to 100 times at 50
        // ms intervals, about five seconds.
        Callable<List<LogEntry>> failures = () -> as(admin, () -> log.getAll(null, null, MessageCode.SENDING_EMAIL_FAILED, null, null));
        for (int i = 0; i < 100 && failures.call().isEmpty(); i++) {
            Thread.sleep(50);
        }
        LogEntry failure = failures.call().get(0);
        assertEquals(Severity.ERROR, failure.getSeverity());
        assertTrue(failure.getParams().get("error").contains("Exception"));
    }

    @Test
    void restrictedUsersReadOnlyTheEntriesOfTheirDevices() throws Exception {
        log.addLogEntry(MessageCode.LOG_ENTRIES_DELETED, Severity.INFO);
        // The sleeps place since strictly after the first entry and before the other two.
        Thread.sleep(5);
        Instant since = Instant.now();
        Thread.sleep(5);
        log.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, Severity.WARNING, onDevice(a));
        Thread.sleep(5);
        log.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, Severity.ERROR, Map.of("deviceId", b.getId().toString()));
        // The last argument only filters together with a param key, so with a null key all three
        // entries come back, newest first.
        List<LogEntry> all = as(admin, () -> log.getAll(null, null, null, null, "timeout"));
        assertEquals(3, all.size());
        LogEntry onB = all.get(0);
        LogEntry onA = all.get(1);
        LogEntry withoutDevice = all.get(2);

        as(admin, () -> {
            assertEquals(ids(onB, onA), ids(log.getAll(since, null, null, null, null)));
            // The severity filter matches exactly, so the ERROR entry on b is not returned.
            assertEquals(ids(onA), ids(log.getAll(null, Severity.WARNING, null, null, null)));
            assertEquals(2, log.getAll(null, null, MessageCode.SSH_DEVICE_ERROR_OCCURRED, null, null).size());
            // A key with a value keeps only entries whose param has that value; a key alone, as
            // two lines down, keeps every entry that has the param.
            assertEquals(ids(onA), ids(log.getAll(null, null, null, "detail", "timeout")));
            assertEquals(ids(onB, onA), ids(log.getAll(null, null, null, "deviceId", null)));
            return null;
        });
        as(limited, () -> {
            assertEquals(onA.getId(), log.getById(onA.getId()).getId());
            // Entries on a device outside the user's groups, entries with no device and unknown
            // ids all raise the same AuthorizationException.
            assertThrows(AuthorizationException.class, () -> log.getById(onB.getId()));
            assertThrows(AuthorizationException.class, () -> log.getById(withoutDevice.getId()));
            assertThrows(AuthorizationException.class, () -> log.getById(UUID.randomUUID()));
            assertEquals(ids(onA), ids(log.getAll(null, null, null, null, null)));
            return null;
        });
        // This runs without a user. Only the WARNING entry on a falls after since, and no entry
        // falls after now.
        assertEquals(1, log.getNumberOfSshFailures(a.getId(), since));
        assertEquals(0, log.getNumberOfSshFailures(a.getId(), Instant.now()));
    }

    @Test
    void onlyAUserOfAllGroupsDeletesOlderEntries() throws Exception {
        log.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, Severity.ERROR);
        Thread.sleep(5);
        // The sleep puts the first entry strictly before this instant and the second one at or
        // after it.
        Instant before = Instant.now();
        log.addLogEntry(MessageCode.SSH_DEVICE_ERROR_OCCURRED, Severity.ERROR);
        // The limited user is not in group B, so deleting is refused.
        as(limited, () -> assertThrows(AuthorizationException.class, () -> log.deleteOlderThan(before)));
        Callable<List<LogEntry>> all = () -> as(admin, () -> log.getAll(null, null, null, null, null));
        assertEquals(1, as(admin, () -> log.deleteOlderThan(before)));
        // The delete logs its own LOG_ENTRIES_DELETED entry, which comes first as the newest.
        assertEquals(List.of(MessageCode.LOG_ENTRIES_DELETED, MessageCode.SSH_DEVICE_ERROR_OCCURRED),
                all.call().stream().map(LogEntry::getCode).toList());
        // The scheduled delete runs without a user and removes both remaining entries. It then
        // logs a new entry whose scheduled param is true.
        assertEquals(2, log.deleteOlderThanAutomatically(Instant.now().plusSeconds(1)));
        assertEquals("true", all.call().get(0).getParams().get("scheduled"));
    }

    @Test
    void anUnknownTimezoneOrFormatFallsBack() {
        LogServiceImpl logService = (LogServiceImpl) log;
        LogEntry entry = new LogEntry(MessageCode.LOG_ENTRIES_DELETED, Severity.INFO, Map.of(), null);
        StringBuilder unknownZone = new StringBuilder();
        // An unknown zone falls back to the Instant's own text.
        logService.appendCreatedAt(entry, unknownZone, new EmailNotificationsDefinition(null, null, "Nowhere/Nothing", "medium24h"));
        assertEquals("Created at: " + entry.getCreatedAt() + "\n", unknownZone.toString());
        StringBuilder unknownFormat = new StringBuilder();
        // With an unknown format the time is printed in the zone's default form, here UTC for an
        // empty zone.
        logService.appendCreatedAt(entry, unknownFormat, new EmailNotificationsDefinition(null, null, "", "fancy"));
        assertEquals("Created at: " + entry.getCreatedAt().atZone(ZoneId.of("UTC")) + "\n", unknownFormat.toString());
    }
}
