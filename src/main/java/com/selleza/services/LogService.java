/*
 * Contract for the stored log: adding entries by message code, severity and optional string
 * parameters, reading them by id or by filter, deleting entries older than a cutoff, and counting
 * a device's SSH failures since an instant.
 */
package com.selleza.services;

import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface LogService {
    void addLogEntry(MessageCode code, LogEntry.Severity severity, Map<String, String> params);

    void addLogEntry(MessageCode code, LogEntry.Severity severity);

    LogEntry getById(UUID id);

    List<LogEntry> getAll(Instant since, LogEntry.Severity severity, MessageCode code, String key, String value);

    long deleteOlderThan(Instant before);

    long deleteOlderThanAutomatically(Instant before);

    int getNumberOfSshFailures(UUID deviceId, Instant since);
}
