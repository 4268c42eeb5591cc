/*
 * Supplies the newest Settings document by createdAt, with a built-in fallback when none is
 * stored.
 */
package com.selleza.services;

import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.Settings;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;

import java.time.Duration;

import javax.inject.Inject;

public class SettingsServiceImpl implements SettingsService {
    private final Datastore datastore;

    @Inject
    public SettingsServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    /**
     * Without stored settings nothing is disabled and every interval is zero, so every device is
     * due at each beat.
     */
    @Override
    public Settings getLatest() {
        // A descending sort plus first() picks the newest document; older ones stay stored but are
        // ignored.
        Settings latest = datastore.find(Settings.class).first(new FindOptions().sort(Sort.descending("createdAt")));
        if (latest == null) {
            // The fallback is built afresh on each call and is not saved.
            return new Settings(null, null, new Disabled(),
                    new Intervals(Duration.ZERO, Duration.ZERO, Duration.ZERO, Duration.ZERO));
        }
        return latest;
    }
}
