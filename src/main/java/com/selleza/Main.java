/*
 * Entry point: installs a process-wide Shiro security manager, builds the Guice injector from
 * HubModule, starts the beat service and blocks until it terminates.
 */
package com.selleza;

import com.selleza.services.BeatService;
import com.google.inject.Guice;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;

/**
 * Starts the beat; the program runs until it is stopped.
 */
public class Main {

    public static void main(String[] args) {
        SecurityUtils.setSecurityManager(new DefaultSecurityManager());
        BeatService beat = Guice.createInjector(new HubModule()).getInstance(BeatService.class);
        beat.startAsync().awaitRunning();
        beat.awaitTerminated();
    }
}
