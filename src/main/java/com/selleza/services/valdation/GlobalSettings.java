package com.selleza.services.valdation;

/**
 * Validation group of the settings that apply to all devices.
 */
public interface GlobalSettings {
}
