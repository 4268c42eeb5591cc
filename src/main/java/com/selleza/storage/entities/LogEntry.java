/*
 * Stored log entry: a message code, a severity, string parameters, the user who caused it as an id
 * reference, and its creation instant. The constructor draws the id and stamps the time.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity("logEntries")
@Getter
@NoArgsConstructor
@ToString
public class LogEntry {
    @Id
    private UUID id;
    private MessageCode code;
    private Severity severity;
    // Empty params are not stored, so an entry read back without them keeps this empty map.
    private Map<String, String> params = new HashMap<>();
    @Reference(idOnly = true)
    private User causedBy;
    private Instant createdAt;

    /**
     * The map is kept as passed, so a null argument replaces the empty default.
     */
    public LogEntry(MessageCode code, Severity severity, Map<String, String> params, User causedBy) {
        this.id = UUID.randomUUID();
        this.code = code;
        this.severity = severity;
        this.params = params;
        this.causedBy = causedBy;
        this.createdAt = Instant.now();
    }

    /**
     * Declared from the lowest to the highest.
     */
    public enum Severity {
        INFO, WARNING, ERROR;

        public boolean shouldReport(Severity minLevel) {
            // Goes by declaration order: WARNING.shouldReport(INFO) is true,
            // INFO.shouldReport(WARNING) is false, and a level reports at its own minimum; a null
            // minimum throws NullPointerException.
            return compareTo(minLevel) >= 0;
        }
    }
}
