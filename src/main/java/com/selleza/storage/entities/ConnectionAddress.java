/*
 * Embedded host and port of a device, equal when both match and printed as host:port, e.g.
 * "fw-a.example.org:22".
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Embedded(useDiscriminator = false)
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class ConnectionAddress {
    private String host;
    private int port;

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
