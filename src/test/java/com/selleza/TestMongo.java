/*
 * Test helper that starts one MongoServer, installs a Shiro security manager, and builds each
 * Guice injector from HubModule against a database of its own. The other helpers save users and
 * devices through the injector's Datastore, create groups through DeviceGroupService, and run work
 * under a signed-in Shiro subject. injector must be called before as, since as needs the security
 * manager that injector installs.
 */
package com.selleza;

import com.selleza.services.DeviceGroupService;
import com.selleza.services.dto.DeviceGroupCreateRequest;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.User;
import com.selleza.stubs.MongoStandIn;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import de.bwaldvogel.mongo.MongoServer;

import dev.morphia.Datastore;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;

/**
 * Starts the MongoDB stand-in once; each injector gets a database of its own.
 */
public final class TestMongo {
    private static MongoServer server;
    private static int databases;

    /**
     * Synchronized so the one-time start, the counter and the JVM-wide properties cannot
     * interleave between parallel calls; the properties are set just before the injector is built.
     */
    public static synchronized Injector injector(Module... overrides) {
        if (server == null) {
            server = MongoStandIn.start(0);
            SecurityUtils.setSecurityManager(new DefaultSecurityManager());
        }
        // The URI carries the port the server bound, read back from its local address.
        System.setProperty("mongoUri", "mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
        // The counter rises before it is read: the first call uses "test1", the next "test2".
        System.setProperty("mongoDatabase", "test" + ++databases);
        // Bindings in overrides replace those of HubModule; with none, HubModule is used as is.
        return Guice.createInjector(Modules.override(new HubModule()).with(overrides));
    }

    /**
     * Runs the work signed in as the user.
     */
    public static <T> T as(User user, Callable<T> work) throws Exception {
        // The principal is the user's id, so code inside work sees that id as the current user.
        return new Subject.Builder().principals(new SimplePrincipalCollection(user.getId(), "test"))
                .authenticated(true).buildSubject().execute(work);
    }

    public static User user(Injector injector, String username) {
        return injector.getInstance(Datastore.class).save(new User(UUID.randomUUID(), username));
    }

    public static DeviceGroup group(Injector injector, String name, User... users) {
        DeviceGroupService groups = injector.getInstance(DeviceGroupService.class);
        // Created through the service so its own rules apply; members are added afterwards, and no
        // users gives an empty set.
        DeviceGroup group = groups.create(new DeviceGroupCreateRequest(name));
        groups.addUsers(group.getId(), Arrays.stream(users).map(User::getId).collect(Collectors.toSet()));
        return group;
    }

    public static Device device(Injector injector, String hostname, DeviceGroup group) {
        Device device = new Device();
        device.setHostname(hostname);
        device.setDomain("example.org");
        // Every test device gets the address hostname.example.org on port 22.
        device.setConnectionAddress(new ConnectionAddress(hostname + ".example.org", 22));
        device.setGroup(group.getId());
        return injector.getInstance(Datastore.class).save(device);
    }
}
