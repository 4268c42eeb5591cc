/*
 * Declares a health check that returns a list of strings.
 */
package com.selleza.services;

import java.util.List;

public interface PingService {
	List<String> ping();
}
