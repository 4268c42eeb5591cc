package com.selleza.storage.entities;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * A device's status as the status strategy parses it; not stored.
 */
@Getter
@Builder
public class Status {
    private final Device device;
    @Singular
    private final Map<String, Object> params;
}
