/*
 * Request to rename a device group: the id selects the group and the name replaces its current
 * one.
 */
package com.selleza.services.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DeviceGroupUpdateRequest {
    private UUID id;
    private String name;
}
