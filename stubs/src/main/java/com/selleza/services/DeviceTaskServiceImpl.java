// Stand-in for the layer that does the device work of a task, which commands other machines.
package com.selleza.services;

import com.selleza.tasks.DeviceTask;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the layer that does the device work of a task (SSH commands on the firewalls),
 * which commands other machines and can't be had here. The queue's rule is kept: a task equal
 * to one queued or running is refused. One worker takes the tasks in order and drops each.
 */
@Singleton
public class DeviceTaskServiceImpl implements DeviceTaskService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceTaskServiceImpl.class);

    private final Set<DeviceTask> queuedOrRunning = ConcurrentHashMap.newKeySet();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("device-tasks").setDaemon(true).build());

    @Override
    public boolean putTaskIfNotAlreadyQueued(DeviceTask task) {
        if (!queuedOrRunning.add(task)) {
            return false;
        }
        worker.execute(() -> {
            logger.info("The device work of {} is not done here.", task);
            queuedOrRunning.remove(task);
        });
        return true;
    }
}
