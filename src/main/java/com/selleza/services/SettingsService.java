/*
 * Contract for reading the current Settings, which hold the disabled flags and work intervals.
 */
package com.selleza.services;

import com.selleza.storage.entities.Settings;

public interface SettingsService {
    Settings getLatest();
}
