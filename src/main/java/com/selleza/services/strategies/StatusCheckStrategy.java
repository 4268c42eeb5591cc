package com.selleza.services.strategies;

import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Status;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Which commands read a device's status, and how their outputs become a Status.
 */
public interface StatusCheckStrategy {
    Status buildStatus(Device device, List<String> results, List<BiConsumer<Status.StatusBuilder, String>> parsers);

    List<StatusCommandAndParser> getCommandsAndParsers(Device device);
}
