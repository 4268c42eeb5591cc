/*
 * Stored snapshot of a device's config text, kept with a random id, an id reference to the device
 * and its creation instant.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity("configs")
@Getter
@NoArgsConstructor
public class Config {
    @Id
    private UUID id;
    @Reference(idOnly = true)
    private Device device;
    // The device's config.xml
    private String content;
    private Instant createdAt;

    /**
     * Sets the id and time itself; the no-args constructor leaves every field null.
     */
    public Config(Device device, String content) {
        this.id = UUID.randomUUID();
        this.device = device;
        this.content = content;
        this.createdAt = Instant.now();
    }
}
