/*
 * Declares RRD data operations per device: importing data, listing datasources by device and
 * topic, fetching or dumping data in time ranges, requesting updates or deletion, and pruning
 * outdated files.
 */
package com.selleza.services;

import com.selleza.services.dto.RrdFetchRequest;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.RrdDatasource;

import java.util.List;
import java.util.UUID;

public interface RrdService {

	boolean importRrd(Device device, String name, String data);
	List<RrdDatasource> getAvailableDefinitions(List<UUID> deviceIds, List<String> topics);
	String getRrd(UUID id, String deviceId, Long from, Long to, Long step);
	String[] getDumpCommands(Device device, List<String> names);
	boolean requestRrdUpdateForDevice(UUID id);
	Object[][] fetchRrd(RrdFetchRequest rrdFetchRequest);
	void deleteOutdatedFiles(Device device, List<String> rrdFilesSnapshot);
	boolean requestRrdDeletionOfDevice(UUID id);
	void deleteRrds(UUID deviceId);
}
