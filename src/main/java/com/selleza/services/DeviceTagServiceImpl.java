/*
 * Keeps tags on device records in MongoDB through Morphia, limited to the devices the current user
 * may reach. Each public method first asks deviceGroupService for a pair whose key is true when
 * the user is unrestricted and whose right side holds the allowed devices; when the key is false,
 * the query is narrowed to those device ids. getAllTags groups tags by slug in an aggregation, and
 * documentToDeviceTag turns each group into a DeviceTag. Add and remove calls run multi-document
 * updates and return how many devices changed.
 */
package com.selleza.services;

import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.Tag;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;

import dev.morphia.Datastore;
import dev.morphia.UpdateOptions;
import dev.morphia.query.Query;
import dev.morphia.query.experimental.filters.Filters;
import dev.morphia.query.experimental.updates.UpdateOperators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;

public class DeviceTagServiceImpl implements DeviceTagService {
  private static final Collation COLLATION_ENGLISH = Collation.builder().collationStrength(CollationStrength.PRIMARY).locale("en").build();

  private final Datastore datastore;
  private final DeviceGroupService deviceGroupService;

  @Inject
  public DeviceTagServiceImpl(Datastore datastore,
                               DeviceGroupService deviceGroupService) {
    this.datastore = datastore;
    this.deviceGroupService = deviceGroupService;
  }

  /**
   * Reads the fields made by the $group stage in getAllTags: _id as the slug, plus names, devices
   * and count. Since names are pushed once per device, they repeat; they are collapsed and ordered
   * by frequency, e.g. [x, y, x] gives x=2, y=1 and so [x, y]. Ties keep hash-map order, which is
   * unspecified.
   */
  private static DeviceTag documentToDeviceTag(Document document) {
    List<UUID> deviceIds = document.get("devices", List.class);
    List<String> names = document.get("names", List.class);
    // Distinct names, most frequent first
    List<String> sortedNames = names.stream()
            .collect(Collectors.collectingAndThen(
                    Collectors.groupingBy(s -> s, Collectors.counting()),
                    map -> map.entrySet().stream()
                            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList())
            ));
    // A missing count becomes 0.
    return new DeviceTag(new Tag(document.getString("_id")),
            document.getInteger("count", 0),
            deviceIds,
            sortedNames);
  }

  @Override
  public List<DeviceTag> getAllTags() {
    Pair<Boolean, Collection<Device>> allDevicesCurrentUserIsLimitedTo = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();

    List<Document> pipeline = new ArrayList<>();
    // The $match has to come first, so that unwinding and grouping only see permitted devices; an
    // empty allowed list matches nothing and yields an empty result.
    if (!allDevicesCurrentUserIsLimitedTo.getKey()) {
      List<UUID> deviceIds = allDevicesCurrentUserIsLimitedTo.getRight().stream()
              .map(Device::getId).collect(Collectors.toList());
      pipeline.add(new Document("$match",
              new Document("_id", new Document("$in", deviceIds))));
    }
    // Emits one document per tag element, so devices with no tags drop out here.
    pipeline.add(Document.parse("{$unwind: '$tags'}"));
    // A device is pushed and counted once per matching tag element, so two tags with the same slug
    // on one device list that device twice.
    pipeline.add(Document.parse("{$group: {_id:'$tags.slug', names: {$push: '$tags.value'}, devices: {$push : '$_id'}, count: {$sum: 1} }}"));
    // Results come out in ascending slug order.
    pipeline.add(Document.parse("{$sort: {_id: 1}}"));

    AggregateIterable<Document> aggIter = datastore
            .getDatabase()
            .getCollection("devices")
            .aggregate(pipeline);

    List<DeviceTag> result = new ArrayList<>();
    aggIter
            .map(DeviceTagServiceImpl::documentToDeviceTag)
            .into(result);


    return result;
  }

  /**
   * Unrestricted users get the input set back unchanged; otherwise it is intersected with the
   * allowed ids, e.g. {a, b} against {b, c} gives {b}. An empty result makes the later $in match
   * nothing, so the update reports 0.
   */
  private Set<UUID> restrictToAccessibleDevices(Set<UUID> deviceIds) {
    Pair<Boolean, Collection<Device>> allDevicesCurrentUserIsLimitedTo = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();
    if (allDevicesCurrentUserIsLimitedTo.getKey()) {
      return deviceIds;
    }
    Set<UUID> accessibleIds = allDevicesCurrentUserIsLimitedTo.getRight().stream()
            .map(Device::getId).collect(Collectors.toSet());
    return deviceIds.stream().filter(accessibleIds::contains).collect(Collectors.toSet());
  }

  // TODO: check rights
  @Override
  public long addTagToDevices(Tag tag, Set<UUID> deviceIds) {
    // The ne filter skips devices whose tags array already holds an equal tag, so the push never
    // adds a duplicate and the count covers only devices that gained the tag.
    return datastore.find(Device.class)
            .filter(Filters.in("id", restrictToAccessibleDevices(deviceIds)),
                    Filters.ne("tags", tag))
            .update(UpdateOperators.push("tags", tag))
            .execute(new UpdateOptions().multi(true))
            .getModifiedCount();
  }

  // TODO: check rights
  @Override
  public long removeTagFromDevices(Tag tag, Set<UUID> deviceIds)  {
    // Only devices already holding the tag match; pullAll then removes every equal element from
    // the array.
    return datastore.find(Device.class)
            .filter(Filters.in("id", restrictToAccessibleDevices(deviceIds)),
                    Filters.eq("tags", tag))
            .update(UpdateOperators.pullAll("tags", Collections.singletonList(tag)))
            .execute(new UpdateOptions().multi(true))
            .getModifiedCount();
  }

  @Override
  public long removeTagFromAllDevices(Tag tag)  {
    Pair<Boolean, Collection<Device>> allDevicesCurrentUserIsLimitedTo = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();

    Query<Device> deviceQuery = datastore.find(Device.class)
            .filter(Filters.eq("tags", tag));

    // Same narrowing as restrictToAccessibleDevices, but applied as an extra filter, since there
    // is no caller-given id set to intersect.
    if (!allDevicesCurrentUserIsLimitedTo.getKey()) {
      deviceQuery.filter(Filters.in("id", allDevicesCurrentUserIsLimitedTo.getRight()
              .stream().map(Device::getId).collect(Collectors.toSet())));
    }

    return deviceQuery
            .update(UpdateOperators.pullAll("tags", Collections.singletonList(tag)))
            .execute(new UpdateOptions().multi(true))
            .getModifiedCount();
  }
}
