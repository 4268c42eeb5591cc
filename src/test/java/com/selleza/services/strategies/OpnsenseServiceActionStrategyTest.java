/*
 * Checks the shell command that runs a PHP service action on the firewall.
 */
package com.selleza.services.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.ServiceControlRequest.Action;

import org.junit.jupiter.api.Test;

class OpnsenseServiceActionStrategyTest {
    private static final String REQUIRES = "php -r 'require \"system.inc\"; require \"config.inc\"; require \"services.inc\"; "
            + "require \"util.inc\"; require \"interfaces.inc\"; require \"filter.inc\"; ";

    @Test
    void commandsEscapeNamesAndTakeTheIdWhenGiven() {
        var strategy = new OpnsenseServiceActionStrategy();
        // The action names the PHP function, and a given id goes into the options array.
        assertEquals(REQUIRES + "echo service_control_restart(\"openvpn\", array(\"id\" => \"1\"));'",
                strategy.getCommand(new ServiceControlRequest("openvpn", "1", Action.RESTART)));
        // Backslashes escape the double quote, dollar sign and backslash inside the PHP string.
        // The single quote becomes '\'' to leave and re-enter the quoted shell argument, and an
        // empty id gives array().
        assertEquals(REQUIRES + "echo service_control_stop(\"a\\\"b\\$c\\\\d'\\''e\", array());'",
                strategy.getCommand(new ServiceControlRequest("a\"b$c\\d'e", "", Action.STOP)));
    }
}
