package com.obbetia.android.connect.freshroom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleSyncService;
import com.obbetia.android.connect.freshroom.ble.parser.AmbientDeviceAdvObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the job tests: permissions, BLE feature, the bound sync service. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected Application app;
    protected BleSyncService service;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        service = Robolectric.buildService(BleSyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleSyncService.class), service.onBind(new Intent()));
        // the tutorial has been seen
        app.getSharedPreferences("com.obbetia.android.connect.freshroom.preferences", 0).edit().putString("TUTORIAL_RUN", "yes").commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stores a sensor as pairing does, from an advertisement in the sensor's layout. */
    protected AmbientDevice store(String address, int serial, double tempC, int humidity) {
        int t = (int) Math.round(tempC * 10) + 400;
        byte[] record = {3, 0x03, (byte) 0xB1, (byte) 0xFE, 14, (byte) 0xFF, 4, 0, (byte) (serial >> 8), (byte) serial,
                80, (byte) (t / 10), (byte) (t % 10), (byte) humidity, 0, (byte) 255, 0, 1, 2};
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        AmbientDevice device = new AmbientDevice(new AmbientDeviceAdvObject(bm.getAdapter().getRemoteDevice(address), record),
                "Obbetia", adm.getAmbientDeviceCount());
        adm.addAmbientDevice(device);
        return device;
    }
}
