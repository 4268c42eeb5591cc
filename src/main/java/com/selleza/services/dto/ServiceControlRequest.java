package com.selleza.services.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ServiceControlRequest {
    private String serviceName;
    // Empty when the service has no id.
    private String serviceId;
    private Action action;

    /**
     * The lower-case name completes the device's service_control_ function.
     */
    public enum Action {
        START, STOP, RESTART
    }
}
