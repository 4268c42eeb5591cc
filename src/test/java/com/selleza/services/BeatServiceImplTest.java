/*
 * Tests the beat service: startUp recovers unfinished work, each beat offers the tasks that are
 * due, and a failing offer does not stop the schedule. Each test uses a database of its own from
 * TestMongo. DeviceTaskService is replaced by a stub that only records what is offered, so no
 * device work runs and devices stay due from one beat to the next.
 */
package com.selleza.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.TestMongo;
import com.selleza.storage.entities.AliasUpdate;
import com.selleza.storage.entities.AliasUpdate.AliasUpdateStatus;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdate.DeviceUpdateStatus;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.ScheduledAction;
import com.selleza.storage.entities.Settings;
import com.selleza.tasks.DeviceTask;
import com.selleza.tasks.DeviceTask.Kind;
import com.google.common.util.concurrent.Service.State;
import com.google.inject.Injector;
import com.google.inject.name.Names;

import static dev.morphia.query.experimental.filters.Filters.eq;

import dev.morphia.Datastore;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BeatServiceImplTest {
    private final List<DeviceTask> offered = new ArrayList<>();
    private Datastore datastore;
    private BeatServiceImpl beat;

    @BeforeEach
    void setUp() {
        // A method reference to offered::add serves as the DeviceTaskService, so offered holds the
        // tasks in the order they are offered.
        Injector injector = TestMongo.injector(binder -> binder.bind(DeviceTaskService.class).toInstance(offered::add));
        datastore = injector.getInstance(Datastore.class);
        // The cast reaches startUp and runOneIteration directly, so the tests drive beats by hand
        // instead of waiting for the scheduler.
        beat = (BeatServiceImpl) injector.getInstance(BeatService.class);
    }

    private void saveSettings(Disabled disabled, Duration interval) {
        // All four intervals get the same duration.
        datastore.save(new Settings(UUID.randomUUID(), Instant.now(), disabled, new Intervals(interval, interval, interval, interval)));
    }

    @Test
    void startUpAndBeatsOfferTheDueWork() throws Exception {
        // A new device has no last-check instants, so it is due for every kind of work.
        Device device = datastore.save(new Device());
        saveSettings(new Disabled(), Duration.ofHours(1));
        beat.startUp();
        // Saved after startUp with its instant 2 ms ahead; sleeping 10 ms makes it past due by the
        // beat, which turns it into a REQUESTED DeviceUpdate and deletes the action.
        datastore.save(new ScheduledAction(UUID.randomUUID(), device, Instant.now().plusMillis(2)));
        Thread.sleep(10);
        beat.runOneIteration();

        DeviceUpdate update = datastore.find(DeviceUpdate.class).first();
        // Compared in order: the status, config, version and RRD tasks for the device, then the
        // update, with nothing offered by startUp.
        assertEquals(List.of(new DeviceTask(Kind.FETCH_STATUS, device.getId(), false),
                new DeviceTask(Kind.UPDATE_CONFIG, device.getId(), false),
                new DeviceTask(Kind.CHECK_VERSION_AND_UPDATES, device.getId(), false),
                new DeviceTask(Kind.RRD_UPDATE, device.getId(), false),
                new DeviceTask(Kind.UPDATE_SYSTEM, update.getId(), false)), offered);
        assertEquals(DeviceUpdateStatus.REQUESTED, update.getStatus());
        assertEquals(0, datastore.find(ScheduledAction.class).count());

        offered.clear();
        // A newer settings record switches off status checks and RRD updates. Since the stub never
        // records a check, the device is still due for the other two, and the REQUESTED update is
        // offered again.
        saveSettings(Disabled.builder().statusChecks(true).rrdUpdates(true).build(), Duration.ofHours(1));
        beat.runOneIteration();
        assertEquals(List.of(new DeviceTask(Kind.UPDATE_CONFIG, device.getId(), false),
                new DeviceTask(Kind.CHECK_VERSION_AND_UPDATES, device.getId(), false),
                new DeviceTask(Kind.UPDATE_SYSTEM, update.getId(), false)), offered);
    }

    @Test
    void devicesAreDueWhenNeverDoneOrDoneLongerThanTheIntervalAgo() {
        saveSettings(new Disabled(), Duration.ofHours(1));
        Device never = datastore.save(new Device());
        // Two hours ago is older than the one-hour interval, so that device is due; the device
        // checked one minute ago is not and is left out.
        Device longAgo = datastore.save(checked(Instant.now().minus(Duration.ofHours(2))));
        datastore.save(checked(Instant.now().minus(Duration.ofMinutes(1))));

        // Built directly, without the injector, on the same datastore.
        DeviceService devices = new DeviceServiceImpl(datastore, new SettingsServiceImpl(datastore));
        Set<UUID> due = Set.of(never.getId(), longAgo.getId());
        // Compared as sets, since the order of results is not checked.
        assertEquals(due, Set.copyOf(devices.getDevicesWhichNeedStatusCheck()));
        assertEquals(due, Set.copyOf(devices.getDevicesWhichNeedConfigCheck()));
        assertEquals(due, Set.copyOf(devices.getDevicesWhichNeedUpdatesCheck()));
        assertEquals(due, Set.copyOf(devices.getDevicesWhichNeedRrdUpdate()));
    }

    private static Device checked(Instant at) {
        Device device = new Device();
        device.setLastStatusCheck(at);
        device.setLastConfigCheck(at);
        device.setLastUpdatesCheck(at);
        device.setLastRrdUpdate(at);
        return device;
    }

    @Test
    void startUpResumesOrInterruptsUnfinishedWorkAndDeletesFlaggedDevices() throws Exception {
        // With every kind of periodic work switched off, only the recovery tasks from startUp are
        // offered.
        saveSettings(Disabled.builder().statusChecks(true).configUpdates(true).versionAndUpdateChecks(true).rrdUpdates(true).build(), Duration.ZERO);
        Device device = new Device();
        device.setForDeletion(true);
        datastore.save(device);
        DeviceUpdate requested = update(device, DeviceUpdateStatus.REQUESTED);
        DeviceUpdate rebooting = update(device, DeviceUpdateStatus.REBOOTING);
        DeviceUpdate updating = update(device, DeviceUpdateStatus.UPDATING);
        DeviceUpdate failed = update(device, DeviceUpdateStatus.FAILED);
        AliasUpdate aliasRequested = datastore.save(new AliasUpdate(UUID.randomUUID(), device, AliasUpdateStatus.REQUESTED));
        AliasUpdate aliasUpdating = datastore.save(new AliasUpdate(UUID.randomUUID(), device, AliasUpdateStatus.UPDATING));

        beat.startUp();

        // REQUESTED system and alias updates are offered again, REBOOTING goes on to a result
        // check, and the flagged device gets a deletion task with a false flag. UPDATING and
        // FAILED updates get no task.
        assertEquals(Set.of(new DeviceTask(Kind.UPDATE_SYSTEM, requested.getId(), false),
                new DeviceTask(Kind.CHECK_UPDATE_RESULT, rebooting.getId(), false),
                new DeviceTask(Kind.DELETE_DEVICE, device.getId(), false),
                new DeviceTask(Kind.UPDATE_ALIASES, aliasRequested.getId(), false)), Set.copyOf(offered));
        // The updating records are marked INTERRUPTED, while FAILED is left as it was.
        assertEquals(DeviceUpdateStatus.INTERRUPTED, datastore.find(DeviceUpdate.class).filter(eq("id", updating.getId())).first().getStatus());
        assertEquals(DeviceUpdateStatus.FAILED, datastore.find(DeviceUpdate.class).filter(eq("id", failed.getId())).first().getStatus());
        assertEquals(AliasUpdateStatus.INTERRUPTED, datastore.find(AliasUpdate.class).filter(eq("id", aliasUpdating.getId())).first().getStatus());
    }

    @Test
    void aFailedBeatLeavesTheLaterOnesScheduled() throws Exception {
        // Copy-on-write because the stub appends on the scheduler's thread while the test thread
        // reads the size.
        List<DeviceTask> tasks = new CopyOnWriteArrayList<>();
        // Here the real scheduler runs, starting at once and beating every second, with a stub
        // that throws on the first offer only, since add always returns true.
        Injector injector = TestMongo.injector(binder -> {
            binder.bind(DeviceTaskService.class).toInstance(task -> {
                if (tasks.add(task) && tasks.size() == 1) {
                    throw new IllegalStateException("Storage is briefly down");
                }
                return true;
            });
            binder.bindConstant().annotatedWith(Names.named("beatStartAfterSeconds")).to("0");
            binder.bindConstant().annotatedWith(Names.named("beatEverySeconds")).to("1");
        });
        injector.getInstance(Datastore.class).save(new Device());
        BeatService service = injector.getInstance(BeatService.class);
        service.startAsync().awaitRunning();
        // Polls up to 50 times at 100 ms, about five seconds, for a second offer.
        for (int i = 0; i < 50 && tasks.size() < 2; i++) {
            Thread.sleep(100);
        }
        // The service must still be RUNNING and must have offered again after the throw.
        assertEquals(State.RUNNING, service.state());
        assertTrue(tasks.size() > 1);
        service.stopAsync().awaitTerminated();
    }

    private DeviceUpdate update(Device device, DeviceUpdateStatus status) {
        return datastore.save(new DeviceUpdate(UUID.randomUUID(), device, status));
    }
}
