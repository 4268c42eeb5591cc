/*
 * Adds two OPNsense-specific commands to the common status check, each paired with the parser that
 * reads its output into the status builder. The services command's output goes to the inherited
 * addServicesInfo. addIPsecInfo here turns the output of "ipsec status" into a map from connection
 * name to IKE state, stored under the "ipsecInfo" key.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConfigService;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status of an OPNsense device: the common commands, then its services and IPsec state.
 */
public class OpnsenseStatusCheckStrategy extends CommonSenseStatusCheckStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OpnsenseStatusCheckStrategy.class);

    // Prints each service as "name;description;id;status;stoppable%", as addServicesInfo reads it.
    private static final String SERVICES_COMMAND = "(%SUDO%php -r 'require \"system.inc\"; require \"config.inc\"; "
            + "require \"services.inc\"; require \"util.inc\"; require \"interfaces.inc\"; require \"filter.inc\"; "
            + "foreach (plugins_services() as $s) { echo $s[\"name\"], \";\", $s[\"description\"], \";\", "
            + "isset($s[\"id\"]) ? $s[\"id\"] : \"\", \";\", service_status($s) ? \"running\" : \"stopped\", \";\", "
            + "empty($s[\"nostop\"]) ? \"1\" : \"0\", \"%\"; }')";

    // An IKE SA line, e.g. "site-a[1]: ESTABLISHED 2 hours ago, ..."
    private static final Pattern IKE_LINE = Pattern.compile("^\\s*([^\\s\\[]+)\\[\\d+\\]:\\s+([A-Z_]+)", Pattern.MULTILINE);

    @Inject
    OpnsenseStatusCheckStrategy(ConfigService configService) {
        super(configService);
    }

    @Override
    protected void addCustomCommandsAndParsers(RichConfig deviceConfig, List<StatusCommandAndParser> commandsAndParsers) {
        commandsAndParsers.add(new StatusCommandAndParser(SERVICES_COMMAND, this::addServicesInfo));
        // If ipsec status fails, echo prints "-", which has no IKE line, so the parser sets no
        // ipsecInfo and only logs the raw output.
        commandsAndParsers.add(new StatusCommandAndParser("(%SUDO%ipsec status || echo \"-\")", this::addIPsecInfo));
    }

    @Override
    protected void addIPsecInfo(Status.StatusBuilder statusBuilder, String ipsecInfo) {
        Map<String, String> connections = new HashMap<>();
        // MULTILINE lets ^ match at every line start; for "site-a[1]: ESTABLISHED 2 hours ago"
        // group 1 is "site-a" and group 2 is "ESTABLISHED".
        Matcher matcher = IKE_LINE.matcher(ipsecInfo);
        while (matcher.find()) {
            // A name seen on several SA lines, such as site-a[1] and site-a[2], keeps the state of
            // the last one found.
            connections.put(matcher.group(1), matcher.group(2));
        }

        // With no match the key is left out instead of being set to an empty map.
        if (!connections.isEmpty()) {
            statusBuilder.param("ipsecInfo", connections);
            logger.trace("IPsec info found {}", connections);
        } else {
            logger.trace("IPsec info not found: {}", ipsecInfo);
        }
    }
}
