package com.selleza.services;

import java.time.Instant;

public interface ScheduledActionsService {
    /**
     * Requests the actions due from (inclusive) to (exclusive).
     */
    void scheduleActions(Instant from, Instant to);

    /**
     * Requests the actions due before until, missed while the program was down.
     */
    void handleMissedActions(Instant until);
}
