/*
 * Reads and changes AliasUpdate records through the injected Morphia datastore, selecting them by
 * their status field.
 */
package com.selleza.services;

import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.AliasUpdate.AliasUpdateStatus;

import dev.morphia.Datastore;
import dev.morphia.query.experimental.filters.Filters;
import dev.morphia.query.experimental.updates.UpdateOperators;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class AliasesServiceImpl implements AliasesService {
    private final Datastore datastore;

    @Inject
    public AliasesServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public Collection<AliasUpdate> getRequestedUpdates() {
        return datastore.find(AliasUpdate.class)
                .filter(Filters.eq("status", AliasUpdateStatus.REQUESTED)).iterator().toList();
    }

    @Override
    public Collection<AliasUpdate> getUnfinishedUpdates() {
        // Unfinished means REQUESTED or UPDATING. INTERRUPTED and any other status are excluded,
        // so once markInterrupted runs, an update leaves both queries.
        return datastore.find(AliasUpdate.class)
                .filter(Filters.in("status", List.of(AliasUpdateStatus.REQUESTED, AliasUpdateStatus.UPDATING)))
                .iterator().toList();
    }

    @Override
    public void markInterrupted(AliasUpdate update) {
        // Sets only the status of the stored record matched by id. The caller's update object
        // keeps its old status in memory.
        datastore.find(AliasUpdate.class).filter(Filters.eq("id", update.getId()))
                .update(UpdateOperators.set("status", AliasUpdateStatus.INTERRUPTED)).execute();
    }
}
