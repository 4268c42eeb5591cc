/*
 * Supplies the newest SystemSettings by createdAt, or a new empty object when none is stored.
 */
package com.selleza.services;

import com.selleza.storage.entities.SystemSettings;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;

import javax.inject.Inject;

public class SystemSettingsServiceImpl implements SystemSettingsService {
    private final Datastore datastore;

    @Inject
    public SystemSettingsServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    /**
     * Without stored settings there is no mail configuration, so no mail is sent.
     */
    @Override
    public SystemSettings getLatest() {
        // A descending sort plus first() picks the latest document. The fallback below is not
        // saved, so each call without stored settings builds a fresh one.
        SystemSettings latest = datastore.find(SystemSettings.class).first(new FindOptions().sort(Sort.descending("createdAt")));
        return latest != null ? latest : new SystemSettings();
    }
}
