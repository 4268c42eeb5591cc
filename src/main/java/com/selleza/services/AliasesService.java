/*
 * Contract for alias updates: finding requested or still unfinished ones and marking one
 * interrupted.
 */
package com.selleza.services;

import com.selleza.storage.entities.AliasUpdate;

import java.util.Collection;

public interface AliasesService {
    Collection<AliasUpdate> getRequestedUpdates();

    Collection<AliasUpdate> getUnfinishedUpdates();

    void markInterrupted(AliasUpdate update);
}
