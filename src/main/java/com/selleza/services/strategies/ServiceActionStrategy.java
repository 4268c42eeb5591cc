package com.selleza.services.strategies;

import com.selleza.services.dto.ServiceControlRequest;

/**
 * The device command that starts, stops or restarts a service.
 */
public interface ServiceActionStrategy {
    String getCommand(ServiceControlRequest request);
}
