package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Embedded(useDiscriminator = false)
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class EmailNotificationsDefinition {
    private LogEntry.Severity minLevel;
    private List<String> toAddresses;
    // A zone id such as "Europe/Prague"; blank means UTC.
    private String timezone;
    // A key of LogServiceImpl's formatters, such as "medium24h".
    private String datetimeFormat;
}
