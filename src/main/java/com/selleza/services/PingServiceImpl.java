/*
 * Answers a ping with "pong" and the current zoned date-time as a string.
 */
package com.selleza.services;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

public class PingServiceImpl implements PingService {

	@Override
	public List<String> ping() {
		return Arrays.asList("pong", ZonedDateTime.now().toString());
	}

}
