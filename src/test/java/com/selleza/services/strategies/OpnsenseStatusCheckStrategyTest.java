/*
 * Checks that the status strategy builds a device's command list from its stored config and turns
 * each command's output into status params. deviceWithConfig stores a device together with config
 * XML so that the command list can depend on it. parse runs one parser on its own into a fresh
 * builder and returns only that parser's params.
 */
package com.selleza.services.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.TestMongo;
import com.selleza.services.ConfigService;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Status;
import com.google.inject.Injector;

import dev.morphia.Datastore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

class OpnsenseStatusCheckStrategyTest {
    /**
     * These are sample outputs of the device commands, each fed to the parser at the same position
     * in the command list.
     */
    private static final String TOP = "last pid: 1234;  load averages:  0.52,  0.41,  0.38  up 3+01:02:03\n"
            + "CPU:  1.2% user,  0.0% nice,  0.8% system,  0.1% interrupt, 97.9% idle\n"
            + "Mem: 180M Active, 1200M Inact, 3G Wired, 2G Free\nSwap: 8G Total, 8G Free\n";
    private static final String SYSCTL = "kern.boottime: { sec = 1700000000, usec = 0 } Tue Nov 14 22:13:20 2023\n"
            + "hw.model: Intel(R) Atom(TM) CPU C3558 @ 2.20GHz\ndev.cpu.0.temperature: 45.0C\n";
    private static final String IFCONFIG = "em0: flags=8843<UP> mtu 1500\n\tinet 192.0.2.1 netmask 0xffffff00\n"
            + "\tmedia: Ethernet autoselect\nlo0: flags=8049<UP> mtu 16384\n\tinet 127.0.0.1 netmask 0xff000000\n";
    private static final String VPN_STATUS = "/var/etc/openvpn/server1.sock\nTITLE\tOpenVPN\n"
            + "CLIENT_LIST\tbob\t198.51.100.7:1194\t10.8.0.2\t100\t200\tMon Jan 1\t1700000000\tUNDEF\t1\t0\n"
            + "ROUTING_TABLE\t10.8.0.2\tbob\t198.51.100.7:1194\tMon Jan 1\t1700000000\nEND\n";
    private static final String VPN_STATE = "/var/etc/openvpn/server1.sock\n>INFO:OpenVPN Management Interface\n"
            + "1700000000,CONNECTED,SUCCESS,10.8.0.1,,,\nEND\n/var/etc/openvpn/client2.sock\n>INFO:x\n"
            + "1700000000,WAIT,,,\nEND\n";
    /**
     * Services are split by % and fields by ; as name, description, id, status and stoppable. The
     * short broken;record part and the empty tail are dropped.
     */
    private static final String SERVICES = "openvpn;OpenVPN server;1;running;1%unbound;Unbound DNS;;stopped;0%broken;record%";
    private static final String IPSEC = "Security Associations (1 up, 1 connecting):\n"
            + "     site-a[1]: ESTABLISHED 2 hours ago, 192.0.2.1[a]...198.51.100.1[b]\n"
            + "     site-a{1}:  INSTALLED, TUNNEL, reqid 1\n     site-b[2]: CONNECTING, 192.0.2.1[a]...%any[b]\n";

    private final Injector injector = TestMongo.injector();
    /**
     * The cast relies on the injector binding StatusCheckStrategy to
     * CommonSenseStatusCheckStrategy, whose single parsers are then reached directly.
     */
    private final CommonSenseStatusCheckStrategy strategy = (CommonSenseStatusCheckStrategy) injector.getInstance(StatusCheckStrategy.class);

    private Device deviceWithConfig(String config) {
        Device device = injector.getInstance(Datastore.class).save(new Device());
        injector.getInstance(ConfigService.class).save(new Config(device, config));
        return device;
    }

    private Map<String, Object> parse(BiConsumer<Status.StatusBuilder, String> parser, String output) {
        Status.StatusBuilder builder = Status.builder();
        parser.accept(builder, output);
        return builder.build().getParams();
    }

    @Test
    void theStatusOfADeviceIsReadFromTheOutputsOfItsCommands() {
        Device device = deviceWithConfig("<opnsense><openvpn><openvpn-server><vpnid>1</vpnid></openvpn-server></openvpn></opnsense>");
        List<StatusCommandAndParser> commands = strategy.getCommandsAndParsers(device);
        // One VPN server in the config gives 13 commands; the config without VPN below gives 11.
        assertEquals(13, commands.size());
        assertTrue(commands.get(0).getCommand().contains("top"));
        assertTrue(commands.get(8).getCommand().contains("pfctl"));
        assertTrue(commands.get(9).getCommand().contains("status 3"));
        assertTrue(commands.get(10).getCommand().contains("echo state"));
        assertTrue(commands.get(11).getCommand().startsWith("(%SUDO%php -r"));
        assertTrue(commands.get(12).getCommand().contains("ipsec status"));

        // Outputs are listed in command order, so output i goes to parser i. Outputs and keys
        // don't match one to one: 13 outputs give 17 keys.
        List<String> outputs = List.of(TOP, SYSCTL, "dev.cpu.0.temperature: 45.0C\n", "/dev/gpt/rootfs 19G 1.5G 14G 10% /\n",
                "1024/512/1536/250000 mbuf clusters in use (current/cache/total/max)\n", IFCONFIG,
                "1.4 /usr/local/sbin/suricata -D\n", "default 192.0.2.254 UGS em0\n",
                "  current entries   55\nhw.physmem: lots\n", VPN_STATUS, VPN_STATE, SERVICES, IPSEC);
        Status status = strategy.buildStatus(device, outputs, commands.stream().map(StatusCommandAndParser::getParser).toList());

        assertEquals(Set.of("loadAverages", "cpuUsage", "memInfo", "swapInfo", "boottime", "cpuModel", "temperature",
                "thermalSensors", "diskUsage", "mbufUsage", "interfacesInfo", "memDetails", "gatewaysInfo",
                "vpnInfo", "vpnInfoStatus", "servicesInfo", "ipsecInfo"), status.getParams().keySet());
        assertEquals(List.of(0.52f, 0.41f, 0.38f), status.getParams().get("loadAverages"));
        // The boot time is the sec value of kern.boottime, kept as text.
        assertEquals("1700000000", status.getParams().get("boottime"));
        // Only the bracketed [n] lines count, mapping a connection name to its state; the {n}
        // child line adds nothing.
        assertEquals(Map.of("site-a", "ESTABLISHED", "site-b", "CONNECTING"), status.getParams().get("ipsecInfo"));
        assertEquals(List.of(Map.of("name", "openvpn", "description", "OpenVPN server", "id", "1", "status", "running", "stoppable", "1"),
                Map.of("name", "unbound", "description", "Unbound DNS", "id", "", "status", "stopped", "stoppable", "0")),
                status.getParams().get("servicesInfo"));
        // VPN entries are keyed by the socket file name without .sock.
        Map<?, ?> server = (Map<?, ?>) ((Map<?, ?>) status.getParams().get("vpnInfo")).get("server1");
        assertEquals(Map.of("3", Map.of("commonName", "bob", "realAddress", "198.51.100.7:1194", "virtualAddress", "10.8.0.2",
                "bytesReceived", "100", "bytesSent", "200", "connectedSince", "1700000000")), server.get("clientList"));
        assertEquals(Set.of("4"), ((Map<?, ?>) server.get("routesList")).keySet());

        Device withoutVpn = deviceWithConfig("<opnsense/>");
        assertEquals(11, strategy.getCommandsAndParsers(withoutVpn).size());
    }

    @Test
    void parsersKeepTheirRules() {
        // Without a <maximumstates> value the maximum comes from hw.physmem. The current count is
        // read despite the surrounding spaces.
        assertEquals(Map.of("current", 14626L, "max", 305000L),
                parse(strategy::addStateTableSize, "  current entries    14626   \nhw.physmem: 3203698688").get("stateTableSize"));
        // A <maximumstates> value sets the maximum directly.
        assertEquals(Map.of("current", 14532L, "max", 3203000L), parse(strategy::addStateTableSize,
                "  current entries    14532   \nhw.physmem: 3203698688\n<maximumstates>3203000</maximumstates>").get("stateTableSize"));

        // Sensor keys drop dev. and .temperature and join the rest with dashes. A repeated
        // identical line is kept once, and the - line is ignored.
        assertEquals(Map.of("cpu-0", "45.0C", "hw-acpi-thermal-tz0", "27.9C"), parse(strategy::addThermalSensors,
                "dev.cpu.0.temperature: 45.0C\ndev.cpu.0.temperature: 45.0C\nhw.acpi.thermal.tz0.temperature: 27.9C\n-").get("thermalSensors"));
        // The same sensor with two different readings fails with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> parse(strategy::addThermalSensors, "dev.cpu.0.temperature: 45.0C\ndev.cpu.0.temperature: 46.0C"));

        // Only em0 shows up, with its address and media; lo0 is not in the result.
        assertEquals(Map.of("em0", Map.of("ipaddr", "192.0.2.1", "media", "Ethernet autoselect")),
                parse(strategy::addInterfacesInfo, IFCONFIG).get("interfacesInfo"));

        // Each socket's name gives the type and id, and fields left empty in a state line, as in
        // the client's, are not stored.
        assertEquals(List.of(Map.of("vpntype", "server", "vpnid", "1", "state", "CONNECTED", "statedesc", "SUCCESS", "localaddr", "10.8.0.1"),
                Map.of("vpntype", "client", "vpnid", "2", "state", "WAIT")), parse(strategy::addVPNInfoStatus, VPN_STATE).get("vpnInfoStatus"));

        // Disks are keyed by mount point after the header line. The line whose mount point
        // contains a space is not in the result.
        assertEquals(Map.of("/", Map.of("filesystem", "/dev/gpt/rootfs", "size", "19G", "used", "1.5G", "avail", "14G", "capacity", "10%")),
                parse(strategy::addDiskUsage, "Filesystem Size Used Avail Capacity Mounted on\n/dev/gpt/rootfs 19G 1.5G 14G 10% /\n"
                        + "/dev/md0 1G 1G 0B 100% /mnt/my disk\n").get("diskUsage"));
        // The default route maps its interface to its gateway, and the header is skipped.
        assertEquals(Map.of("em0", "192.0.2.254"),
                parse(strategy::addGatewaysInfo, "Destination Gateway Flags Netif Expire\ndefault 192.0.2.254 UGS em0").get("gatewaysInfo"));
        // Output with nothing to parse adds no param at all, not even an empty one.
        assertEquals(Map.of(), parse(strategy::addIPsecInfo, "-\n"));
        assertEquals(Map.of(), parse(strategy::addMbufUsage, "no mbufs here"));
    }
}
