/*
 * Decides which devices are due for each kind of periodic work. Each public query pairs a device
 * timestamp field with the matching interval from the latest Settings and passes both to
 * getDevicesDue, which returns ids only. Settings are read on every call, so an interval change
 * applies at the next query.
 */
package com.selleza.services;

import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Intervals;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.experimental.filters.Filters;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class DeviceServiceImpl implements DeviceService {
    private final Datastore datastore;
    private final SettingsService settingsService;

    @Inject
    public DeviceServiceImpl(Datastore datastore, SettingsService settingsService) {
        this.datastore = datastore;
        this.settingsService = settingsService;
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedStatusCheck() {
        return getDevicesDue("lastStatusCheck", intervals().getStatusCheck());
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedConfigCheck() {
        // Config checks are timed by the configUpdate interval.
        return getDevicesDue("lastConfigCheck", intervals().getConfigUpdate());
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedUpdatesCheck() {
        return getDevicesDue("lastUpdatesCheck", intervals().getUpdatesCheck());
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedRrdUpdate() {
        return getDevicesDue("lastRrdUpdate", intervals().getRrdUpdate());
    }

    @Override
    public Collection<Device> getDevicesForDeletion() {
        return datastore.find(Device.class).filter(Filters.eq("forDeletion", true)).iterator().toList();
    }

    private Intervals intervals() {
        // With no stored Settings every interval is zero.
        return settingsService.getLatest().getIntervals();
    }

    /**
     * A device is due when the work was never done or was done longer than the interval ago.
     */
    private Collection<UUID> getDevicesDue(String lastDoneField, Duration interval) {
        return datastore.find(Device.class)
                .filter(Filters.or(
                        Filters.eq(lastDoneField, null),
                        Filters.lt(lastDoneField, Instant.now().minus(interval))))
                .iterator(new FindOptions().projection().include("id"))
                .toList().stream().map(Device::getId).collect(Collectors.toList());
    }
}
