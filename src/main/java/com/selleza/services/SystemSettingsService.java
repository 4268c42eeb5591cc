/*
 * Contract for reading the current SystemSettings, which carry the mail configuration that
 * EmailServiceImpl reads.
 */
package com.selleza.services;

import com.selleza.storage.entities.SystemSettings;

public interface SystemSettingsService {
    SystemSettings getLatest();
}
