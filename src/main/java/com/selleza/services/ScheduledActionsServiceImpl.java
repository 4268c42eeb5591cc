/*
 * Turns stored ScheduledActions into DeviceUpdate requests. Both entry points select actions by
 * their at time and share requestUpdates. For each action, requestUpdates saves a REQUESTED update
 * and then deletes the action, so an action is not selected again after it has been handled.
 */
package com.selleza.services;

import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.ScheduledAction;

import dev.morphia.Datastore;
import dev.morphia.query.Query;
import dev.morphia.query.experimental.filters.Filters;

import java.time.Instant;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A due action becomes a requested system update of its device, which the beat then offers.
 */
public class ScheduledActionsServiceImpl implements ScheduledActionsService {
    private static final Logger logger = LoggerFactory.getLogger(ScheduledActionsServiceImpl.class);

    private final Datastore datastore;

    @Inject
    public ScheduledActionsServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public void scheduleActions(Instant from, Instant to) {
        // The window is half-open, [from, to). If each beat passes the previous to as the next
        // from, every instant is covered once.
        requestUpdates(datastore.find(ScheduledAction.class).filter(Filters.gte("at", from), Filters.lt("at", to)));
    }

    @Override
    public void handleMissedActions(Instant until) {
        // Every action before until, with no lower bound.
        requestUpdates(datastore.find(ScheduledAction.class).filter(Filters.lt("at", until)));
    }

    private void requestUpdates(Query<ScheduledAction> dueActions) {
        // The results are read into a list first, so deletions inside the loop do not disturb the
        // iteration.
        for (ScheduledAction action : dueActions.iterator().toList()) {
            logger.debug("Requesting the scheduled update {} of device {}.", action.getId(), action.getDevice().getId());
            datastore.save(new DeviceUpdate(UUID.randomUUID(), action.getDevice(), DeviceUpdate.DeviceUpdateStatus.REQUESTED));
            // Deleting after saving means that if the save fails, the action remains and is
            // selected again.
            datastore.delete(action);
        }
    }
}
