/*
 * Shared setup for the Robolectric job tests. Before each test it takes the application, starts
 * the host through AppHost and keeps the sync service it returns. It also marks the tutorial as
 * seen so the list screen opens without it. Subclasses use its helpers to run queued main-looper
 * work, to store sensors the way pairing does, and to check how sync receivers are registered.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleSyncService;
import com.obbetia.android.connect.freshroom.ble.parser.AmbientDeviceAdvObject;
import com.obbetia.android.connect.freshroom.stubs.AppHost;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The host's part for the job tests: permissions, BLE feature, the bound sync service. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected Application app;
    protected BleSyncService service;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Kept so tests can ask it for device status or to connect all devices.
        service = AppHost.start();
        // the tutorial has been seen
        app.getSharedPreferences("com.obbetia.android.connect.freshroom.preferences", 0).edit().putString("TUTORIAL_RUN", "yes").commit();
    }

    protected static void idle() {
        // Runs what is queued on the main looper now without moving its clock, so delayed tasks
        // stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the tasks due in that span. For
        // example, idleFor(30000) gives a connection and sync time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screens' receivers of the sync broadcasts take no broadcast from another app. */
    protected void assertSyncReceiversNotExported() {
        // The count makes the final check fail when no matching receiver is registered, rather
        // than pass on an empty loop.
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(BleSyncService.ACTION_SYNC_UPDATED)) {
                // Masks out the one flag bit so other flags on the registration don't affect the
                // check.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
                receivers++;
            }
        }
        assertTrue(receivers > 0);
    }

    /** Stores a sensor as pairing does, from the stand-in's advertisement. */
    protected AmbientDevice store(FakeSensor sensor) {
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        // The sort index is the current count, so each stored sensor goes last: the first gets 0,
        // the fifth 4.
        AmbientDevice device = new AmbientDevice(new AmbientDeviceAdvObject(sensor.device, sensor.scanRecord()), "Obbetia", adm.getAmbientDeviceCount());
        adm.addAmbientDevice(device);
        return device;
    }

    /**
     * Builds a FakeSensor with the given address, serial and current reading, then stores it. The
     * serial shows up in the default name, e.g. 1 gives a name ending in 0001.
     */
    protected AmbientDevice store(String address, int serial, double tempC, int humidity) {
        FakeSensor sensor = new FakeSensor(app, address, serial);
        sensor.tempC = tempC;
        sensor.humidity = humidity;
        return store(sensor);
    }
}
