/*
 * Reads and stores device configurations in MongoDB through Morphia and caches the parsed
 * RichConfig of each device's latest config in memory. Listing and search queries go through
 * DeviceGroupService, which adds a current-user filter on the device field. getAllLatestConfigs
 * applies the same limit as a $match stage. The cache is filled on a read miss and on every save.
 * At most once per two hours, checked on reads, it is pruned to the ids of devices that still
 * exist.
 */
package com.selleza.services;

import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.Device;
import com.selleza.tasks.TaskFactory;
import com.google.common.collect.Streams;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.Sort;
import dev.morphia.query.experimental.filters.Filters;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConfigServiceImpl implements ConfigService {
    private static final Logger logger = LoggerFactory.getLogger(ConfigServiceImpl.class);
    private final DeviceTaskService deviceTaskService;
    private final DeviceGroupService deviceGroupService;
    private final TaskFactory taskFactory;
    private final Datastore datastore;

    /**
     * Keyed by device id; each value is the RichConfig of the newest config seen for that device.
     */
    private final ConcurrentHashMap<UUID, RichConfig> richConfigCache = new ConcurrentHashMap<>();
    /**
     * Not a timer: the deadline is only checked, and moved two hours ahead, when
     * getLatestRichConfigForDevice runs.
     */
    private Instant nextCacheClearing = Instant.now().plus(2, ChronoUnit.HOURS);

    @Inject
    public ConfigServiceImpl(
        DeviceTaskService deviceTaskService,
        DeviceGroupService deviceGroupService,
        TaskFactory taskFactory,
        Datastore datastore) {
        this.deviceTaskService = deviceTaskService;
        this.deviceGroupService = deviceGroupService;
        this.taskFactory = taskFactory;
        this.datastore = datastore;
    }

    @Override
    public List<Config> getAll() {
        Query<Config> query = datastore.find(Config.class);
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        return query.iterator().toList();
    }

    @Override
    public Config getById(UUID id) {
        Query<Config> query = datastore.find(Config.class);
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        return query.filter(Filters.eq("id", id)).first();
    }

    @Override
    public boolean requestConfigCheckForDevice(UUID id) {
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateConfigTask(id));
    }

    @Override
    public List<Config> search(ConfigsSearchDto dto) {
        Query<Config> query = datastore.find(Config.class);
        // A null or empty id list adds no device filter, leaving only the current user's limit.
        if (CollectionUtils.isNotEmpty(dto.getDeviceIds())) {
            query = query.filter(Filters.in("device", dto.getDeviceIds()));
        }
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        return query.iterator().toList();
    }

    @Override
    public Config getLatestForDevice(UUID deviceId) {
        // The newest createdAt wins; the result is null when the device has no config.
        return datastore.find(Config.class)
            .filter(Filters.eq("device", deviceId))
            .first(new FindOptions().sort(Sort.descending("createdAt")));
    }

    @Override
    public RichConfig getLatestRichConfigForDevice(UUID deviceId) {
        // The entry is read before pruning, so an entry removed by this call's own pruning is
        // still returned this once.
        var cachedRichConfig = richConfigCache.get(deviceId);
        clearCacheIfNeeded();
        if (noCacheEntry(cachedRichConfig)) {
            var latestConfig = getLatestForDevice(deviceId);
            // Also thrown for an existing device that has no stored config yet.
            if (latestConfig == null) {
                throw new EntityNotFoundException("No such device");
            }
            var newConfig = RichConfig.apply(latestConfig);
            richConfigCache.put(deviceId, newConfig);
            cachedRichConfig = newConfig;
        }
        return cachedRichConfig;
    }

    @Override
    public void save(Config config) {
        // Stored before caching, so a parse failure below never undoes the save. The device's old
        // entry is then dropped, so the next read loads from the store instead of returning an
        // older config.
        datastore.save(config);
        try {
            var newConfig = RichConfig.apply(config);
            richConfigCache.put(config.getDevice().getId(), newConfig);
        } catch (Exception e) {
            logger.error("Unable to parse config for cache.", e);
            richConfigCache.remove(config.getDevice().getId());
        }
    }

    @Override
    public Stream<Document> getAllLatestConfigs() {
        Pair<Boolean, Collection<Device>> limitedTo = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
        List<Document> pipeline = new ArrayList<>();

        // A true left value means the user is not limited. Otherwise only configs of the listed
        // devices pass, and an empty list passes none.
        if (!limitedTo.getLeft()) {
            Set<UUID> allowedDeviceIds = limitedTo.getRight().stream().map(Device::getId).collect(Collectors.toSet());
            pipeline.add(new Document("$match", new Document("device", new Document("$in", allowedDeviceIds))));
        }

        // Sorting newest first makes $first in the group keep each device's latest config; configs
        // created at 10:00 and 11:00 for one device leave only the 11:00 one.
        pipeline.add(Document.parse("{$sort: { 'createdAt': -1}}"));
        pipeline.add(Document.parse("{$group: {_id: '$device',  first: {$first: '$$ROOT'}}}"));
        pipeline.add(Document.parse("{$replaceRoot: {newRoot: '$first'}}"));
        // Replaces the device id with an array of matching documents from the devices collection.
        // The $unwind after it turns that array into one embedded document and drops configs whose
        // device has no match.
        pipeline.add(Document.parse(String.format(
            "{$lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'device'}}",
            "devices", "device")));
        pipeline.add(Document.parse("{$unwind: '$device'},"));
        pipeline.add(Document.parse("{$project: {content: 1, createdAt: 1, device:{connectionAddress: 1, _id:1, hostname: 1, domain: 1}}}"));
        MongoCollection<Document> collection = datastore.getDatabase().getCollection("configs");

        AggregateIterable<Document> aggregate = collection.aggregate(pipeline);
        // Lets the sort and group stages spill to temporary files when they exceed the server's
        // per-stage memory limit.
        aggregate.allowDiskUse(true);

        // A sequential stream over the aggregation cursor; documents are fetched as the stream is
        // consumed.
        return StreamSupport.stream(
            aggregate.spliterator(), false
        );
    }

    public boolean noCacheEntry(RichConfig cachedRichConfig) {
        return cachedRichConfig == null;
    }

    private void clearCacheIfNeeded() {
        if (nextCacheClearing.isBefore(Instant.now())) {
            nextCacheClearing = Instant.now().plus(2, ChronoUnit.HOURS);
            Set<UUID> allDeviceKeys = Streams.stream(datastore.find(Device.class).iterator(
                new FindOptions().projection().include("id")
            )).map(Device::getId).collect(Collectors.toSet());
            // Drops cache entries of deleted devices; entries of devices that still exist stay
            // cached.
            richConfigCache.keySet().retainAll(allDeviceKeys);
        }
    }
}
