/*
 * Stored system-wide settings: a UUID key, a creation instant, the mail server setup, and the
 * definition of which log entries are emailed, to whom, and in what time zone and format.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity("systemSettings")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SystemSettings {
    @Id
    private UUID id;
    private Instant createdAt;
    private MailConfiguration mailConfiguration;
    private EmailNotificationsDefinition notificationsDefinition;
}
