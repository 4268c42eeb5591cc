/*
 * Runs a periodic beat that queues device work. Each iteration reads the latest settings and, for
 * every kind of check not disabled, asks DeviceService which devices need it and queues a
 * TaskFactory task through DeviceTaskService. Guava's AbstractScheduledService runs startUp once
 * before the first iteration. It picks up work left from an earlier run: unfinished system and
 * alias updates, devices awaiting deletion and missed scheduled actions. Scheduled actions are
 * handed out in consecutive time windows whose lower bound, lastScheduleMargin, is set at startup
 * and moved forward by every beat.
 */
package com.selleza.services;

import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.tasks.TaskFactory;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.time.Instant;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeatServiceImpl extends AbstractScheduledService implements BeatService {
    private static final Logger logger = LoggerFactory.getLogger(BeatServiceImpl.class);

    private final DeviceService deviceService;
    private final DeviceUpdateService deviceUpdateService;
    private final DeviceTaskService taskService;
    private final SettingsService settingsService;
    private final ScheduledActionsService scheduledActionsService;
    private final AliasesService aliasesService;
    private final TaskFactory taskFactory;

    private final long startAfterSeconds;
    private final long runEverySeconds;
    /**
     * Upper bound of the last window passed to scheduleActions. startUp sets it before any beat,
     * so the first beat's window starts at the startup instant rather than at null. Guava does not
     * overlap iterations, so one beat at a time updates it.
     */
    private Instant lastScheduleMargin;

    @Inject
    public BeatServiceImpl(
        DeviceService deviceService,
        DeviceUpdateService deviceUpdateService,
        DeviceTaskService taskService,
        SettingsService settingsService,
        ScheduledActionsService scheduledActionsService,
        AliasesService aliasesService,
        TaskFactory taskFactory,
        @Named("beatStartAfterSeconds") long startAfterSeconds,
        @Named("beatEverySeconds") long runEverySeconds) {
        this.deviceService = deviceService;
        this.deviceUpdateService = deviceUpdateService;
        this.taskService = taskService;
        this.settingsService = settingsService;
        this.scheduledActionsService = scheduledActionsService;
        this.aliasesService = aliasesService;
        this.taskFactory = taskFactory;
        this.startAfterSeconds = startAfterSeconds;
        this.runEverySeconds = runEverySeconds;
    }

    @Override
    protected void runOneIteration() throws Exception {
        // A failed beat is logged; a throw here would stop all later beats.
        try {
            // The order decides what a beat still does when a step throws. The catch below skips
            // the rest of that beat, so a failure in status checks, for example, leaves requested
            // updates until the next beat.
            addStatusChecks();
            addConfigsChecks();
            addVersionsChecks();
            addRrdUpdates();
            addScheduledActions();
            handleRequestedUpdates();
            handleRequestedAliasUpdates();
        } catch (RuntimeException e) {
            logger.error("The beat failed; the next one runs as scheduled.", e);
        }
    }

    private void addConfigsChecks() {
        // Settings are fetched afresh in each check, so changing a disabled flag takes effect from
        // the next beat.
        if (!settingsService.getLatest().getDisabled().isConfigUpdates()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedConfigCheck();
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateConfigTask(id)));
        }
    }

    private void addVersionsChecks() {
        if (!settingsService.getLatest().getDisabled().isVersionAndUpdateChecks()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedUpdatesCheck();
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createCheckVersionAndUpdatesTask(id)));
        }
    }

    /**
     * Runs only at startup. An update left REQUESTED is started again, and one left REBOOTING gets
     * a task that checks its result. Any other unfinished status is marked interrupted instead of
     * being queued.
     */
    private void handleUnfinishedUpdates() {
        Collection<DeviceUpdate> updatesToCheck = deviceUpdateService.getUnfinishedUpdates();
        updatesToCheck.forEach(update -> {
            if (DeviceUpdate.DeviceUpdateStatus.REQUESTED.equals(update.getStatus())) {
                logger.debug("Starting requested update {} for device {}.", update.getId(), update.getDevice().getId());
                taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateSystemTask(update));
            } else if (DeviceUpdate.DeviceUpdateStatus.REBOOTING.equals(update.getStatus())) {
                logger.debug("Starting check of update {} for device {}.", update.getId(), update.getDevice().getId());
                taskService.putTaskIfNotAlreadyQueued(taskFactory.createCheckUpdateResult(update));
            } else {
                deviceUpdateService.markInterrupted(update);
            }
        });
    }

    /**
     * Called on every beat, so a requested update that was not accepted is offered again on the
     * next beat; the returned flag only feeds the debug log.
     */
    private void handleRequestedUpdates() {
        Collection<DeviceUpdate> requestedUpdates = deviceUpdateService.getRequestedUpdates();
        requestedUpdates.forEach(u -> {
            boolean accepted = taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateSystemTask(u));
            logger.debug("Update {} of device {} got {}accepted to scheduled execution.", u.getId(), u.getDevice().getId(), accepted ? "" : "not ");
        });
    }

    private void handleRequestedAliasUpdates() {
        Collection<AliasUpdate> requestedUpdates = aliasesService.getRequestedUpdates();
        requestedUpdates.forEach(u -> {
            boolean accepted = taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateAliasesTask(u));
            logger.debug("Update {} of aliases for device {} got {}accepted to scheduled execution.", u.getId(), u.getDevice().getId(), accepted ? "" : "not ");
        });
    }

    /**
     * Alias updates have no rebooting stage here: REQUESTED ones are queued again at startup and
     * every other unfinished one is marked interrupted.
     */
    private void handleUnfinishedAliasUpdates() {
        Collection<AliasUpdate> updatesToCheck = aliasesService.getUnfinishedUpdates();
        updatesToCheck.forEach(update -> {
            if (AliasUpdate.AliasUpdateStatus.REQUESTED.equals(update.getStatus())) {
                logger.debug("Starting requested update {} of aliases for device {}.", update.getId(), update.getDevice().getId());
                taskService.putTaskIfNotAlreadyQueued(taskFactory.createUpdateAliasesTask(update));
            } else {
                aliasesService.markInterrupted(update);
            }
        });
    }

    private void addRrdUpdates() {
        if (!settingsService.getLatest().getDisabled().isRrdUpdates()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedRrdUpdate();
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createRrdUpdateTask(id)));
        }
    }

    private void addStatusChecks() {
        if (!settingsService.getLatest().getDisabled().isStatusChecks()) {
            Collection<UUID> devicesToCheck = deviceService.getDevicesWhichNeedStatusCheck();
            devicesToCheck.forEach(id -> taskService.putTaskIfNotAlreadyQueued(taskFactory.createFetchStatusTask(id)));
        }
    }

    private void addScheduledActions() {
        // Each window starts where the previous one ended, so no stretch of time between beats is
        // left out.
        var newScheduleMargin = Instant.now();
        scheduledActionsService.scheduleActions(lastScheduleMargin, newScheduleMargin);
        this.lastScheduleMargin = newScheduleMargin;
    }

    private void handleMissedScheduledActions(Instant lastScheduleMargin) {
        scheduledActionsService.handleMissedActions(lastScheduleMargin);
    }

    @Override
    protected void startUp() throws Exception {
        // Set before handleMissedScheduledActions, so missed actions are looked for up to this
        // instant, and the first beat's window continues from the same instant.
        lastScheduleMargin = Instant.now();
        handleUnfinishedUpdates();
        handleDevicesForDeletion();
        handleMissedScheduledActions(lastScheduleMargin);
        handleUnfinishedAliasUpdates();
    }

    private void handleDevicesForDeletion() {
        var devicesForDeletion = deviceService.getDevicesForDeletion();
        devicesForDeletion.forEach(d -> {
            logger.debug("Starting requested deletion for device {}.", d.getId());
            // The boolean argument is false for every device found at startup.
            taskService.putTaskIfNotAlreadyQueued(taskFactory.createDeleteDeviceTask(d.getId(), false));
        });
    }

    @Override
    protected Scheduler scheduler() {
        // Fixed rate counts from each start: with startAfterSeconds 30 and runEverySeconds 60,
        // beats start 30, 90 and 150 seconds after startup. A beat that runs long delays the next
        // instead of overlapping it.
        return Scheduler.newFixedRateSchedule(startAfterSeconds, runEverySeconds, TimeUnit.SECONDS);
    }
}
