/*
 * Search criteria for configs, holding only device ids; Lombok generates the getter and both
 * constructors.
 */
package com.selleza.services.dto;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ConfigsSearchDto {
    private List<UUID> deviceIds;
}
