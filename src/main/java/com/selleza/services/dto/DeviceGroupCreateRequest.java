/*
 * Request for creating a device group; DeviceGroupServiceImpl.create reads only its name.
 */
package com.selleza.services.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DeviceGroupCreateRequest {
    private String name;
}
