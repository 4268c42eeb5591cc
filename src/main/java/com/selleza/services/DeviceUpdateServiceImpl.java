/*
 * Reads and changes DeviceUpdate records through the Morphia datastore, selecting them by their
 * status field.
 */
package com.selleza.services;

import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdate.DeviceUpdateStatus;

import dev.morphia.Datastore;
import dev.morphia.query.experimental.filters.Filters;
import dev.morphia.query.experimental.updates.UpdateOperators;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class DeviceUpdateServiceImpl implements DeviceUpdateService {
    private final Datastore datastore;

    @Inject
    public DeviceUpdateServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public Collection<DeviceUpdate> getRequestedUpdates() {
        return datastore.find(DeviceUpdate.class)
                .filter(Filters.eq("status", DeviceUpdateStatus.REQUESTED)).iterator().toList();
    }

    @Override
    public Collection<DeviceUpdate> getUnfinishedUpdates() {
        // Unfinished covers REQUESTED, UPDATING and REBOOTING, so, unlike alias updates, a device
        // still rebooting counts. INTERRUPTED is excluded, so a marked update leaves this list.
        return datastore.find(DeviceUpdate.class)
                .filter(Filters.in("status", List.of(DeviceUpdateStatus.REQUESTED, DeviceUpdateStatus.UPDATING, DeviceUpdateStatus.REBOOTING)))
                .iterator().toList();
    }

    @Override
    public void markInterrupted(DeviceUpdate update) {
        // Sets only the status of the stored record matched by id. The passed object keeps its old
        // status in memory.
        datastore.find(DeviceUpdate.class).filter(Filters.eq("id", update.getId()))
                .update(UpdateOperators.set("status", DeviceUpdateStatus.INTERRUPTED)).execute();
    }
}
