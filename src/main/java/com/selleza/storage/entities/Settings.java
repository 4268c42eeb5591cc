/*
 * Stored settings record: a UUID key, its creation instant, which kinds of device work are
 * switched off, and their intervals.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity("settings")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Settings {
    @Id
    private UUID id;
    private Instant createdAt;
    private Disabled disabled;
    private Intervals intervals;
}
