package com.selleza;

import com.selleza.storage.entities.User;
import com.selleza.stubs.MongoStandIn;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import de.bwaldvogel.mongo.MongoServer;

import java.util.concurrent.Callable;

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

    public static synchronized Injector injector(Module... overrides) {
        if (server == null) {
            server = MongoStandIn.start(0);
            SecurityUtils.setSecurityManager(new DefaultSecurityManager());
        }
        System.setProperty("mongoUri", "mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
        System.setProperty("mongoDatabase", "test" + ++databases);
        return Guice.createInjector(Modules.override(new HubModule()).with(overrides));
    }

    /**
     * Runs the work signed in as the user.
     */
    public static <T> T as(User user, Callable<T> work) throws Exception {
        return new Subject.Builder().principals(new SimplePrincipalCollection(user.getId(), "test"))
                .authenticated(true).buildSubject().execute(work);
    }
}
