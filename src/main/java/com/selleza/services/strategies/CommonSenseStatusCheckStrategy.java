/*
 * Turns the text output of a fixed set of shell commands run on a device into one Status object.
 * getCommandsAndParsers builds an ordered list that pairs each command with a parser method; the
 * config decides whether the two OpenVPN socket queries are added, and a subclass appends its own
 * entries last. buildStatus then hands the i-th command output to the i-th parser, and all parsers
 * write named params into one shared Status builder. Each parser pulls fields out with regexes or
 * token splits and sets its param only when it found something, logging the raw text at trace
 * level otherwise. A parser that throws loses only its own part of the status.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConfigService;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Status;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must implement addCustomCommandsAndParsers and addIPsecInfo; the protected parsers
 * here, addServicesInfo included, are there for them to register against their own commands.
 */
public abstract class CommonSenseStatusCheckStrategy implements StatusCheckStrategy {
    private static final Logger logger = LoggerFactory.getLogger(CommonSenseStatusCheckStrategy.class);
    protected final ConfigService configService;

    @Inject
    CommonSenseStatusCheckStrategy(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Pairs results and parsers by index, so results must come in the same order as the list from
     * getCommandsAndParsers. The loop runs over results.size(), so parsers beyond that count never
     * run.
     */
    @Override
    public Status buildStatus(Device device, List<String> results, List<BiConsumer<Status.StatusBuilder, String>> parsers) {
        Status.StatusBuilder statusBuilder = Status.builder().device(device);

        for (int i = 0; i < results.size(); i++) {
            // Any exception, including a parse error or a missing parser for index i, is logged
            // and the loop goes on with the next result, so one bad output does not lose the whole
            // status.
            try {
                parsers.get(i).accept(statusBuilder, results.get(i));
            } catch (Exception e) {
                logger.warn("Cannot parse part of the device status, device[{}], status [{}]", device.getId(),
                        results.get(i), e);
            }
        }

        return statusBuilder.build();
    }

    /**
     * Final so the fixed commands and their order cannot be changed; subclasses can only append
     * through addCustomCommandsAndParsers, which runs after the built-in entries.
     */
    @Override
    public final List<StatusCommandAndParser> getCommandsAndParsers(Device device) {
        RichConfig deviceConfig = configService.getLatestRichConfigForDevice(device.getId());
        List<StatusCommandAndParser> result = new ArrayList<>();

        result.add(new StatusCommandAndParser("(%SUDO%top -u -d2 -b -s1)", this::parseTop));
        result.add(new StatusCommandAndParser(
                "(%SUDO%/sbin/sysctl -i kern.boottime hw.model dev.cpu.0.temperature)",
                this::parseSysCtl));
        // The trailing echo makes the command print a lone "-" when grep finds nothing; that line
        // has no colon, so addThermalSensors ignores it and sets no param.
        result.add(new StatusCommandAndParser(
                "(%SUDO%/sbin/sysctl -a | grep -i temperature | sort || echo \"-\")",
                this::addThermalSensors));
        result.add(new StatusCommandAndParser("(%SUDO%df -l -h | tail -n +2)", this::addDiskUsage));
        result.add(new StatusCommandAndParser("(%SUDO%netstat -mb | grep 'mbuf clusters in use')",
                this::addMbufUsage));
        result.add(new StatusCommandAndParser("(%SUDO%/sbin/ifconfig)", this::addInterfacesInfo));
        result.add(new StatusCommandAndParser(
                "(%SUDO%ps -x -a -o %mem,command | tail -n +2 | sort -nrk 1 | head -n 10)",
                this::addMemDetails));
        result.add(new StatusCommandAndParser("(%SUDO%netstat -rn | grep UGS)",
                this::addGatewaysInfo));
        // The three commands are chained with &&, so the output has two lines without a
        // maximumstates setting and three lines with one; addStateTableSize relies on this.
        result.add(new StatusCommandAndParser(
                "(%SUDO%/sbin/pfctl -si | grep current && %SUDO%/sbin/sysctl hw.physmem && cat /conf/config.xml | grep maximumstates)",
                this::addStateTableSize));

        // The OpenVPN socket queries are added only for devices whose latest config has at least
        // one VPN config, so their results, when present, follow the nine fixed entries.
        if (!deviceConfig.getVpnConfigs().isEmpty()) {
            result.add(new StatusCommandAndParser(
                    "(%SUDO%/usr/bin/find /var/etc/openvpn -type s -print -exec sh -c \"echo status 3 | nc -UN {}\" \\;)",
                    this::addVPNInfo));
            result.add(new StatusCommandAndParser(
                    "(%SUDO%/usr/bin/find /var/etc/openvpn -type s -print -exec sh -c \"echo state | nc -UN {}\" \\;)",
                    this::addVPNInfoStatus));
        }

        addCustomCommandsAndParsers(deviceConfig, result);

        return result;
    }

    protected abstract void addCustomCommandsAndParsers(RichConfig deviceConfig, List<StatusCommandAndParser> commandsAndParsers);

    /**
     * One sysctl output feeds three extractors. Each searches the whole text on its own with
     * MULTILINE anchors, so a missing key skips only its own param.
     */
    public void parseSysCtl(Status.StatusBuilder statusBuilder, String sysctl) {
        addBoottime(statusBuilder, sysctl);
        addCpuModel(statusBuilder, sysctl);
        addTemperature(statusBuilder, sysctl);
    }

    /**
     * The four extractors each scan the same top output separately; if a later one throws, the
     * exception reaches buildStatus's catch and the extractors after it do not run.
     */
    public void parseTop(Status.StatusBuilder statusBuilder, String top) {
        addCpuUsage(statusBuilder, top);
        addMemInfo(statusBuilder, top);
        addSwapInfo(statusBuilder, top);
        addLoadAverages(statusBuilder, top);
    }

    /**
     * Takes the digits after "sec = ", so "kern.boottime: { sec = 12345, usec = 0 }" gives
     * boottime "12345", kept as a string.
     */
    protected void addBoottime(Status.StatusBuilder statusBuilder, String sysctl) {
        final String boottimeRegex = "^kern.boottime: \\{ sec = (\\d+)";
        Matcher boottimeMatcher =
                Pattern.compile(boottimeRegex, Pattern.MULTILINE).matcher(sysctl);
        if (boottimeMatcher.find()) {
            statusBuilder.param("boottime", boottimeMatcher.group(1));
        }
    }

    /**
     * Everything after the key and its whitespace, to the end of the line, becomes cpuModel.
     */
    protected void addCpuModel(Status.StatusBuilder statusBuilder, String sysctl) {
        final String cpumodelRegex = "^hw\\.model:\\s+(.+)";
        Matcher cpumodelMatcher =
                Pattern.compile(cpumodelRegex, Pattern.MULTILINE).matcher(sysctl);
        if (cpumodelMatcher.find()) {
            statusBuilder.param("cpuModel", cpumodelMatcher.group(1));
        }
    }

    /**
     * "dev.cpu.0.temperature: 45.0C" stores "45.0C"; the unit suffix is kept as part of the value.
     */
    protected void addTemperature(Status.StatusBuilder statusBuilder, String sysctl) {
        final String tempRegex = "^dev\\.cpu\\.0\\.temperature:\\s+(.+)";
        Matcher tempMatcher =
                Pattern.compile(tempRegex, Pattern.MULTILINE).matcher(sysctl);
        if (tempMatcher.find()) {
            statusBuilder.param("temperature", tempMatcher.group(1));
        }
    }

    /**
     * Every field must have at most one decimal digit, so "CPU:  2.3% user,  0.0% nice,  1.5%
     * system,  0.4% interrupt, 95.8% idle" gives user "2.3", nice "0.0", system "1.5", interrupt
     * "0.4" and idle "95.8", all as strings.
     */
    protected void addCpuUsage(Status.StatusBuilder statusBuilder, String top) {
        final String cpuRegex =
                "^CPU:\\s+(?<user>\\d+(\\.\\d)?)% user,\\s+(?<nice>\\d+(\\.\\d)?)% nice,\\s+(?<system>\\d+(\\.\\d)?)% system,\\s+(?<interrupt>\\d+(\\.\\d)?)% interrupt,\\s+(?<idle>\\d+(\\.\\d)?)% idle";
        final Matcher cpuMatcher =
                Pattern.compile(cpuRegex, Pattern.MULTILINE).matcher(top);
        if (cpuMatcher.find()) {
            Map<String, Object> cpuUsage = group(cpuMatcher, "user", "nice", "system", "interrupt", "idle");
            statusBuilder.param("cpuUsage", cpuUsage);
            logger.trace("CPU usage found {}", cpuUsage);
        } else {
            logger.trace("CPU usage not found: {}", top);
        }
    }

    /**
     * The whole remainder of the Mem: line goes to buildParamsFromTopLine, so "Mem: 120M Active,
     * 2G Inact" becomes {active=120M, inact=2G}.
     */
    protected void addMemInfo(Status.StatusBuilder statusBuilder, String top) {
        final String memRegex = "^Mem:\\s+(.*)$";
        final Matcher memMatcher =
                Pattern.compile(memRegex, Pattern.MULTILINE).matcher(top);
        if (memMatcher.find()) {
            final Map<String, Object> memInfo = buildParamsFromTopLine(memMatcher);
            statusBuilder.param("memInfo", memInfo);
            logger.trace("Mem info usage found {}", memInfo);
        } else {
            logger.trace("Mem info not found: {}", top);
        }
    }

    /**
     * Parsed like the Mem line: "Swap: 4G Total, 4G Free" becomes {total=4G, free=4G}.
     */
    protected void addSwapInfo(Status.StatusBuilder statusBuilder, String top) {
        final String swapRegex = "^Swap:\\s+(.*)$";
        final Matcher swapMatcher =
                Pattern.compile(swapRegex, Pattern.MULTILINE).matcher(top);
        if (swapMatcher.find()) {
            final Map<String, Object> swapInfo = buildParamsFromTopLine(swapMatcher);
            statusBuilder.param("swapInfo", swapInfo);
            logger.trace("Swap info usage found {}", swapInfo);
        } else {
            logger.trace("Swap info not found: {}", top);
        }
    }

    /**
     * The group stops at the first letter, so "load averages:  0.52,  0.41,  0.38  up 2+03:14:15"
     * captures "0.52,  0.41,  0.38  " and stores [0.52, 0.41, 0.38] as floats.
     */
    protected void addLoadAverages(Status.StatusBuilder statusBuilder, String top) {
        final String loadRegex = "load averages:\\s+([^a-zA-Z]+)";
        final Matcher loadMatcher =
                Pattern.compile(loadRegex, Pattern.MULTILINE).matcher(top);
        if (loadMatcher.find()) {
            // A part that is not a number makes parseFloat throw, and buildStatus's catch then
            // drops the rest of the top parsing.
            final String[] parts = loadMatcher.group(1).split("[,;]");
            if (parts.length >= 3) {
                final List<Float> loadAverages =
                        Arrays.asList(
                                Float.parseFloat(parts[0].trim()),
                                Float.parseFloat(parts[1].trim()),
                                Float.parseFloat(parts[2].trim()));
                statusBuilder.param("loadAverages", loadAverages);
                logger.trace("Load averages found {}", loadAverages);
            } else {
                logger.trace("Load averages - bad format: {}", loadMatcher.group(1));
            }
        } else {
            logger.trace("Load averages not found: {}", top);
        }
    }

    /**
     * Keeps only rows that split into exactly six whitespace tokens and whose first token contains
     * "/". For the sample row below this gives diskUsage{"/tmp" -> {filesystem, size 19G, used
     * 1.5G, avail 14G, capacity 10%}}, keyed by mount point.
     */
    protected void addDiskUsage(Status.StatusBuilder statusBuilder, String df) {
        ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
        final Pattern reg = Pattern.compile("[^\\s]+");
        // Filesystem Size Used Avail Capacity Mounted on
        // /dev/mirror/gm0s1e 19G 1.5G 14G 10% /tmp

        for (String line : df.split("\n")) {
            ArrayList<String> parts = new ArrayList<>();

            Matcher m = reg.matcher(line);
            while (m.find()) {
                parts.add(m.group());
            }

            // A mount point containing spaces yields more than six tokens, so its row is skipped;
            // Guava's builder throws on a repeated mount point when built.
            if (parts.size() == 6 && parts.get(0).contains("/")) {
                ImmutableMap.Builder<String, Object> info = ImmutableMap.builder();
                info.put("filesystem", parts.get(0));
                info.put("size", parts.get(1));
                info.put("used", parts.get(2));
                info.put("avail", parts.get(3));
                info.put("capacity", parts.get(4));
                b.put(parts.get(5), info.build());
            }
        }

        Map<String, Object> diskUsage = b.build();
        if (!diskUsage.isEmpty()) {
            statusBuilder.param("diskUsage", diskUsage);
            logger.trace("Disk usage usage found {}", diskUsage);
        } else {
            logger.trace("Disk usage info not found: {}", df);
        }
    }

    /**
     * Only the first space-separated token is read, e.g. "0/1524/1524/1000000 mbuf clusters in
     * use" gives current 0, cache 1524, total 1524 and max 1000000, as strings; any other slash
     * count sets nothing.
     */
    protected void addMbufUsage(Status.StatusBuilder statusBuilder, String mbuf) {
        String[] parts = mbuf.split(" ")[0].split("/");
        if (parts.length == 4) {
            ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
            b.put("current", parts[0]);
            b.put("cache", parts[1]);
            b.put("total", parts[2]);
            b.put("max", parts[3]);
            Map<String, Object> mbufUsage = b.build();
            statusBuilder.param("mbufUsage", mbufUsage);
            logger.trace("Mbuf usagee found {}", mbufUsage);
        } else {
            logger.trace("Mbuf usage info not found: {}", mbuf);
        }
    }

    /**
     * Each row becomes a two-element list [command, percentage], in the reverse of its column
     * order. The command tokens are joined back with single spaces, so runs of spaces inside a
     * command collapse.
     */
    protected void addMemDetails(Status.StatusBuilder statusBuilder, String memdetailsinfo) {
        ArrayList<ArrayList<String>> processes = new ArrayList<>();
        final Pattern reg = Pattern.compile("[^\\s]+");
        // %MEM COMMAND
        // 1.4 /usr/local/sbin/suricata --netmap=igb0 -D -c /usr/local/etc/suricata/su
        // 1.1 /usr/bin/python3 /sbin/configd.py

        for (String l : memdetailsinfo.split("\n")) {
            ArrayList<String> parts = new ArrayList<>();
            ArrayList<String> details = new ArrayList<>();

            Matcher m = reg.matcher(l);
            while (m.find()) {
                parts.add(m.group());
            }

            // Rows with a single token, such as a bare percentage, are skipped.
            if (parts.size() >= 2) {
                String percentage = parts.get(0);
                String procname = String.join(" ", parts.subList(1, parts.size()));
                details.add(procname);
                details.add(percentage);
                processes.add(details);
            }
        }

        if (!processes.isEmpty()) {
            statusBuilder.param("memDetails", processes);
            logger.trace("Processes mem usage info found: {}", processes);
        } else {
            logger.trace("Processes mem usage not found: {}", memdetailsinfo);
        }
    }

    /**
     * The entry count is the last space-separated token of the first line and physmem the last
     * token of the second line. With no maximumstates line, max is derived from memory in MiB:
     * 8455815168 bytes gives 8064 MiB, 8064 / 10 = 806, times 1000 = 806000.
     */
    protected void addStateTableSize(Status.StatusBuilder statusBuilder, String stinfo) {
        // normal result: % grep "current entries" && sysctl hw.physmem &&
        // cat /conf/config.xml | grep maximumstates
        // 55 current entries
        // hw.physmem: 8455815168
        //
        // when there is no 'maximumstates' line in config.xml:
        // 14626 current entries
        // hw.physmem: 3203698688
        //
        // when maximumstates is present
        // 14532 current entries
        // hw.physmem: 3203698688
        // <maximumstates>3203000</maximumstates>

        String[] lines = stinfo.split("\n");
        if (lines.length >= 2) {
            String[] entriesParts = lines[0].trim().split(" ");
            // Integer division happens before the multiply, so the result is always a multiple of
            // 1000; 3203698688 bytes gives 3055 MiB, 305, then 305000.
            final long current = Long.parseLong(entriesParts[entriesParts.length - 1]);
            String[] physmemParts = lines[1].trim().split(" ");
            final long physmem =
                    Long.parseLong(physmemParts[physmemParts.length - 1]) / 1024 / 1024;
            long max = physmem / 10 * 1000;

            // Only exactly three lines count; the configured value then replaces the derived one
            // unless stripping the tags leaves an empty string, as it does with
            // "<maximumstates/>".
            if (lines.length == 3) {
                String maximumStates =
                        lines[2].trim()
                                .replace("<maximumstates>", "")
                                .replace("</maximumstates>", "")
                                .replace("<maximumstates/>", "");
                if (!maximumStates.isEmpty()) {
                    max = Long.parseLong(maximumStates);
                }
            }

            ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
            b.put("current", current);
            b.put("max", max);
            Map<String, Object> stateTableSize = b.build();
            statusBuilder.param("stateTableSize", stateTableSize);
            logger.trace("State table size info found {}", stateTableSize);
        } else {
            logger.trace("State table size info not found: {}", stinfo);
        }
    }

    /**
     * Unindented lines start a new interface whose name is the text before the first colon;
     * tab-indented lines belong to the most recent interface. Interfaces whose name starts with
     * "lo" set curKey empty, so their detail lines are skipped.
     */
    protected void addInterfacesInfo(Status.StatusBuilder statusBuilder, String ifconf) {
        Map<String, HashMap<String, String>> ifacesdata = new HashMap<>();
        String curKey = "";

        for (String l : ifconf.split("\n")) {
            if (l.startsWith("\t")) {
                if (!curKey.isEmpty()) {
                    HashMap<String, String> sl = ifacesdata.get(curKey);
                    // The trailing space keeps "inet6" lines out, so only IPv4 addresses are
                    // stored. When an interface has several inet lines, the last one wins.
                    if (l.trim().startsWith("inet ")) {
                        String[] ll = l.trim().split(" ");
                        if (ll.length >= 2) {
                            sl.put("ipaddr", ll[1]);
                        }
                    } else {
                        if (l.trim().startsWith("media")) {
                            // "media: Ethernet autoselect" is stored as "Ethernet autoselect".
                            sl.put("media", l.trim().replace("media: ", ""));
                        }
                    }
                    ifacesdata.put(curKey, sl);
                }

            } else {
                String[] ll = l.split(":");
                if (ll[0].startsWith("lo")) {
                    curKey = "";
                } else {
                    curKey = ll[0];
                    ifacesdata.put(curKey, new HashMap<>());
                }
            }
        }

        // Copied into an ImmutableMap so the param does not share the mutable HashMap; the inner
        // per-interface maps are not copied.
        if (!ifacesdata.isEmpty()) {
            ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();

            for (String iface : ifacesdata.keySet()) {
                b.put(iface, ifacesdata.get(iface));
            }

            Map<String, Object> interfacesInfo = b.build();
            statusBuilder.param("interfacesInfo", interfacesInfo);
            logger.trace("Interfaces info found: {}", interfacesInfo);
        } else {
            logger.trace("Interfaces info not found: {}", ifconf);
        }
    }

    protected void addGatewaysInfo(Status.StatusBuilder statusBuilder, String gwinfo) {
        Map<String, String> gwdata = new HashMap<>();
        final Pattern reg = Pattern.compile("[^\\s]+");
        // Destination Gateway Flags Netif Expire
        // default 203.0.113.65 UGS em0
        // 8.8.8.8 10.0.5.1 UGHS em1

        for (String l : gwinfo.split("\n")) {
            ArrayList<String> parts = new ArrayList<>();

            Matcher m = reg.matcher(l);
            while (m.find()) {
                parts.add(m.group());
            }

            if (parts.size() == 4) {
                gwdata.put(parts.get(3), parts.get(1));
            }
        }

        if (!gwdata.isEmpty()) {
            ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();

            for (String gw : gwdata.keySet()) {
                b.put(gw, gwdata.get(gw));
            }

            Map<String, Object> gatewaysInfo = b.build();
            statusBuilder.param("gatewaysInfo", gatewaysInfo);
            logger.trace("Gateways info found: {}", gatewaysInfo);
        } else {
            logger.trace("Gateways info not found: {}", gwinfo);
        }
    }

    /**
     * Only lines with exactly one colon count. "dev.cpu.0.temperature: 45.0C" becomes sensor
     * "cpu-0" with value "45.0C", because ".temperature" is removed before the remaining dots turn
     * into dashes.
     */
    protected void addThermalSensors(Status.StatusBuilder statusBuilder, String therminfo) {
        Map<String, String> thermalSensors = new HashMap<>();
        for (String line : therminfo.split("\n")) {
            String[] parts = line.split(":");
            if (parts.length == 2) {
                String sensorName =
                        parts[0].replace("dev.", "").replace(".temperature", "").replace(".", "-").trim();
                String value = parts[1].trim();

                // a sensor repeated with a different value is an error, which drops this part of the status
                ensureNoMultivaluesPresent(thermalSensors, sensorName, value);

                thermalSensors.put(sensorName, value);
            }
        }

        if (!thermalSensors.isEmpty()) {
            statusBuilder.param("thermalSensors", thermalSensors);
            logger.trace("Thermal sensors found {}", thermalSensors);
        } else {
            logger.trace("Thermal sensors not found: {}", therminfo);
        }
    }

    /**
     * The output lists each socket path followed by that socket's status text. Splitting on the
     * directory prefix leaves parts such as "server1.sock\n...". The empty part before the first
     * path has one line, so it is skipped.
     */
    protected void addVPNInfo(Status.StatusBuilder statusBuilder, String vpninfo) {
        ImmutableMap.Builder<String, Object> vpns = ImmutableMap.builder();

        for (String vpnpart : vpninfo.trim().split("/var/etc/openvpn/")) {
            String[] lines = vpnpart.trim().split("\n");
            if (lines.length >= 2) {
                String[] socknameparts = lines[0].trim().split("\\.");
                String sockname = socknameparts[0];

                // Both prefixes are six characters long, so vpnid is what follows them: "server1"
                // gives type server and id "1", and the VPN is keyed "server1".
                String vpntype = "client".equals(sockname.substring(0, 6)) ? "client" : "server";
                String vpnid = sockname.substring(vpntype.length());

                ImmutableMap.Builder<String, Object> vpndata = ImmutableMap.builder();
                vpndata.put("socket", lines[0]);
                ImmutableMap.Builder<String, Object> clientList = ImmutableMap.builder();
                ImmutableMap.Builder<String, Object> routesList = ImmutableMap.builder();

                // The regex yields one token per non-empty tab-separated field; empty fields yield
                // no token.
                final Pattern reg = Pattern.compile("[^\\t]+");
                int ln = 0;

                for (String line : lines) {
                    ln++;
                    // Client rows are keyed by their 1-based line number within this socket's
                    // part, so each row gets a distinct key in the builder.
                    if (line.length() >= 11 && "CLIENT_LIST".equals(line.substring(0, 11))) {
                        //  CLIENT LIST	Common Name	Real Address	Virtual Address
                        // Virtual IPv6 Address
                        // Bytes Received	Bytes Sent	Connected Since	Connected Since (time_t)
                        // Username	Client ID	Peer ID	Allowed Cipher
                        Matcher m = reg.matcher(line);
                        ArrayList<String> parts = new ArrayList<>();
                        while (m.find()) {
                            parts.add(m.group());

                        }

                        // Rows with 11 tokens map indexes 1 to 5 and 7; rows with 12 tokens add
                        // virtualIPv6 at index 4 and shift the later fields by one. Rows with any
                        // other count are ignored.
                        if (parts.size() == 11) {
                            ImmutableMap.Builder<String, Object> clientInfo =
                                    ImmutableMap.builder();
                            clientInfo.put("commonName", parts.get(1));
                            clientInfo.put("realAddress", parts.get(2));
                            clientInfo.put("virtualAddress", parts.get(3));
                            clientInfo.put("bytesReceived", parts.get(4));
                            clientInfo.put("bytesSent", parts.get(5));
                            clientInfo.put("connectedSince", parts.get(7));
                            clientList.put(Integer.toString(ln), clientInfo.build());

                        }
                        if (parts.size() == 12) {
                            ImmutableMap.Builder<String, Object> clientInfo =
                                    ImmutableMap.builder();
                            clientInfo.put("commonName", parts.get(1));
                            clientInfo.put("realAddress", parts.get(2));
                            clientInfo.put("virtualAddress", parts.get(3));
                            clientInfo.put("virtualIPv6", parts.get(4));
                            clientInfo.put("bytesReceived", parts.get(5));
                            clientInfo.put("bytesSent", parts.get(6));
                            clientInfo.put("connectedSince", parts.get(8));
                            clientList.put(Integer.toString(ln), clientInfo.build());
                        }
                    }

                    // Routing rows need at least six tokens; lastRef is taken from index 5.
                    if (line.length() >= 13 && "ROUTING_TABLE".equals(line.substring(0, 13))) {
                        // ROUTING TABLE	Virtual Address	Common Name	Real Address	Client
                        // ID	Peer ID	Last Ref	Last Ref (time_t)
                        Matcher m = reg.matcher(line);
                        ArrayList<String> parts = new ArrayList<>();
                        while (m.find()) {
                            parts.add(m.group());
                        }

                        if (parts.size() >= 6) {
                            ImmutableMap.Builder<String, Object> routeInfo =
                                    ImmutableMap.builder();
                            routeInfo.put("virtualAddress", parts.get(1));
                            routeInfo.put("commonName", parts.get(2));
                            routeInfo.put("realAddress", parts.get(3));
                            routeInfo.put("lastRef", parts.get(5));
                            routesList.put(Integer.toString(ln), routeInfo.build());
                        }
                    }
                }

                vpndata.put("clientList", clientList.build());
                vpndata.put("routesList", routesList.build());
                vpns.put(vpntype + vpnid, vpndata.build());
            }
        }

        Map<String, Object> vpnsResult = vpns.build();

        if (!vpnsResult.isEmpty()) {
            statusBuilder.param("vpnInfo", vpnsResult);
            logger.trace("VPNs info found: {}", vpnsResult);
        } else {
            logger.trace("VPNs info not found: {}", vpninfo);
        }
    }

    /**
     * A socket's part is used only when it has at least four lines: the socket name, a line
     * starting with ">", a non-empty state line, and a line starting with "END". The empty part
     * before the first path is trimmed to one line and skipped.
     */
    protected void addVPNInfoStatus(Status.StatusBuilder statusBuilder, String vpninfo) {
        ArrayList<Map<String, String>> vpns = new ArrayList<>();
        for (String vpnpart : vpninfo.split("/var/etc/openvpn/")) {
            String[] lines = vpnpart.trim().split("\n");
            if (lines.length >= 4
                    && !lines[0].isEmpty()
                    && ">".equals(lines[1].substring(0, 1))
                    && !lines[2].isEmpty()
                    && "END".equals(lines[3].substring(0, 3))) {
                String[] socknameparts = lines[0].trim().split("\\.");
                String sockname = socknameparts[0];

                String vpntype = "client".equals(sockname.substring(0, 6)) ? "client" : "server";
                String vpnid = sockname.substring(vpntype.length());

                String[] paramsparts = lines[2].trim().split("\\,");

                Map<String, String> vpndata = new HashMap<>();
                vpndata.put("vpntype", vpntype);
                vpndata.put("vpnid", vpnid);
                if (paramsparts.length >= 2) {
                    vpndata.put("state", paramsparts[1]);
                }
                if (paramsparts.length >= 3) {
                    vpndata.put("statedesc", paramsparts[2]);
                }
                if (paramsparts.length >= 4) {
                    vpndata.put("localaddr", paramsparts[3]);
                }
                if (paramsparts.length >= 7) {
                    vpndata.put("remoteaddr", paramsparts[6]);
                }

                vpns.add(vpndata);
            }
        }

        if (!vpns.isEmpty()) {
            statusBuilder.param("vpnInfoStatus", vpns);
            logger.trace("VPNs status info found: {}", vpns);
        } else {
            logger.trace("VPNs status info not found: {}", vpninfo);
        }
    }

    protected abstract void addIPsecInfo(Status.StatusBuilder statusBuilder, String ipsecInfo);

    /**
     * Needs exactly five fields and a non-empty name. split drops trailing empty strings, so a
     * record whose last field is empty has four parts and is skipped.
     */
    protected void addServicesInfo(Status.StatusBuilder statusBuilder, String sinfo) {
        ArrayList<Map<String, String>> servicesInfo = new ArrayList<>();
        // records are separated by '%', fields within a record by ';'
        for (String line : sinfo.split("%")) {
            String[] parts = line.split(";");
            if (parts.length == 5 && !parts[0].isEmpty()) {
                ImmutableMap.Builder<String, String> info = ImmutableMap.builder();
                info.put("name", parts[0]);
                info.put("description", parts[1]);
                info.put("id", parts[2]);
                info.put("status", parts[3]);
                info.put("stoppable", parts[4]);
                servicesInfo.add(info.build());
            }
        }

        if (!servicesInfo.isEmpty()) {
            statusBuilder.param("servicesInfo", servicesInfo);
            logger.trace("Services info found {}", servicesInfo);
        } else {
            logger.trace("Services info not found: {}", sinfo);
        }
    }

    /**
     * Every named group in the CPU pattern is mandatory, so after a successful find each value is
     * a non-null string.
     */
    protected static Map<String, Object> group(Matcher matcher, String... groupNames) {
        ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
        for (String g : groupNames) {
            b.put(g, matcher.group(g));
        }
        return b.build();
    }

    /**
     * Each comma-separated item must be exactly "value label" after trimming; the lowercased label
     * is the key. A label repeated on the same line makes Guava's builder throw on build.
     */
    protected static Map<String, Object> buildParamsFromTopLine(Matcher matcher) {
        ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
        for (String s : matcher.group(1).split(",")) {
            String[] parts = s.trim().split(" ");
            if (parts.length == 2) {
                b.put(parts[1].trim().toLowerCase(), parts[0].trim());
            }
        }
        return b.build();
    }

    /**
     * Repeating a sensor with the same value is accepted and simply overwritten with an equal
     * value.
     */
    protected void ensureNoMultivaluesPresent(Map<String, String> thermalSensors, String sensorName, String value) {
        String currentValue = thermalSensors.get(sensorName);
        if (currentValue != null && !currentValue.equals(value)) {
            throw new IllegalStateException(
                    String.format("Received more than one value for a sensor! Sensor name [%s], values: [%s, %s].",
                                sensorName, currentValue, value)
            );
        }
    }
}
