/*
 * Contract for stored device configs. It covers reading configs by id, by device or by search
 * criteria, saving them, requesting a fresh check for a device, a parsed RichConfig view of a
 * device's latest config, and a stream of latest configs as raw BSON Documents.
 */
package com.selleza.services;

import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Config;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bson.Document;

public interface ConfigService {
    List<Config> getAll();

    Config getById(UUID id);

    boolean requestConfigCheckForDevice(UUID id);

    List<Config> search(ConfigsSearchDto dto);

    Config getLatestForDevice(UUID deviceId);

    RichConfig getLatestRichConfigForDevice(UUID deviceId);

    void save(Config config);

    Stream<Document> getAllLatestConfigs();
}
