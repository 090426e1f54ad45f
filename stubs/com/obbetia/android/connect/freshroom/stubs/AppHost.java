/*
 * A phone creates a service when the app first starts or binds it; here BleSyncService is created,
 * onCreate included, inside start(), before the app does either.
 */
package com.obbetia.android.connect.freshroom.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.obbetia.android.connect.freshroom.ble.BleSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, which Android does on a phone and Robolectric does not: the app's permissions
 * granted, Bluetooth LE present and switched on, and BleSyncService created and handed to
 * bindService (Robolectric creates no bound service itself).
 */
public final class AppHost {

    private AppHost() {
    }

    /** Returns the service every bindService(BleSyncService) of the app connects to. */
    public static BleSyncService start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);

        BleSyncService service = Robolectric.buildService(BleSyncService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, BleSyncService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleSyncService.class), binder);
        // as on a phone, unbindService does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }
}
