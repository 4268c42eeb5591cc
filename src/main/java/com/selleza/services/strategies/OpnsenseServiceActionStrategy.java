/*
 * Builds a shell command that runs an inline PHP script calling service_control_ plus the
 * lowercased action name, passing the escaped service name and, when a service id is given, an
 * "id" option.
 */
package com.selleza.services.strategies;

import com.selleza.services.dto.ServiceControlRequest;

public class OpnsenseServiceActionStrategy implements ServiceActionStrategy {

    @Override
    public String getCommand(ServiceControlRequest request) {

        String extras = "";

        // An empty service id leaves extras empty, so the PHP call receives array() with no
        // options.
        if (!request.getServiceId().isEmpty()) {
            extras = String.format("\"id\" => \"%s\"", escape(request.getServiceId()));
        }

        // An action constant named STOP would produce a call to service_control_stop.
        return String.format("php -r 'require \"system.inc\"; require \"config.inc\"; require \"services.inc\"; require \"util.inc\"; require \"interfaces.inc\"; require \"filter.inc\"; echo service_control_%s(\"%s\", array(%s));'",
                request.getAction().name().toLowerCase(),
                escape(request.getServiceName()),
                extras);
    }

    // Escapes a value for a PHP double-quoted string inside a single-quoted shell argument
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("'", "'\\''");
    }
}
