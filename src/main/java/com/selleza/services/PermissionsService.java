/*
 * Declares a Guava Service for licence permissions: importing them from raw text or online by
 * serial, rechecking online, decoding text and reporting allowed device limits.
 */
package com.selleza.services;

import com.selleza.storage.entities.Permission;
import com.google.common.util.concurrent.Service;

import java.util.List;
import java.util.UUID;

public interface PermissionsService extends Service {
	boolean isAllowedToRunForDevices(int deviceCount);
	List<Permission> getAll();
	Permission importNew(String rawTextLicense);
	Permission importOnline(UUID serial);
	List<Permission> forceCheckOnline();
	String decode(String text);
	int getMaxAllowedDevicesNow();
	Permission getMaxPermission();
}
