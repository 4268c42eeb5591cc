/*
 * Stored device with an id drawn at creation, its hostname and domain, address, tags, group id, a
 * deletion flag and the instants of its last four kinds of periodic work.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity("devices")
@Getter
@Setter
@NoArgsConstructor
public class Device {
    @Id
    private UUID id = UUID.randomUUID();
    private String hostname;
    private String domain;
    private ConnectionAddress connectionAddress;
    private List<Tag> tags;
    private UUID group;
    private boolean forDeletion;
    // A null instant means the work was never done for this device.
    private Instant lastStatusCheck;
    private Instant lastConfigCheck;
    private Instant lastUpdatesCheck;
    private Instant lastRrdUpdate;

    /**
     * Joins the parts with a dot: "fw" and "example.org" give "fw.example.org"; a null part shows
     * as "null".
     */
    public String getFqdn() {
        return hostname + "." + domain;
    }
}
