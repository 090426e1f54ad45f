/*
 * Tests pairing from the list screen's plus button. A FakeSensor advertises, the scan popup lists
 * it, and picking it stores a sensor and starts SensorDetailActivity with flags for first
 * connection and log erase. The helpers run in order: openList starts advertising and builds the
 * list, plus opens the popup or the max-devices warning, pick selects the one found row, and
 * answer taps a dialog button. detailIntent checks the started intent, which openDetail then opens
 * to connect and sync. The tests cover storing, cancel, a sensor that already holds log data, and
 * a sensor that is already stored.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleDevice.SyncState;
import com.obbetia.android.connect.freshroom.ble.BleSyncService;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** "+" lists sensors in pairing mode; picking one stores it and its detail screen connects it. */
public class PairJobTest extends JobTestBase {

    private static final String ADDRESS = "C4:7F:51:00:1A:2B";

    /**
     * Built by openList, and detailIntent reads the started activities from it.
     */
    private ActivityController<DeviceListActivity> list;
    private FakeSensor sensor;

    @Before
    public void sensor() {
        // A new sensor for each test; serial 0x1A2B gives the default name checked in pick.
        sensor = new FakeSensor(app, ADDRESS, 0x1A2B);
    }

    private void openList() {
        // Advertising starts before the list is built so its scan can see the sensor.
        sensor.startAdvertising();
        list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        idle();
    }

    private void plus() {
        list.get().findViewById(R.id.activity_device_list_plus_button).performClick();
    }

    /** Picks the stand-in from the scan popup once its advert has come in. */
    private void pick() {
        // 1.1 s of looper time lets the advert reach the popup, which must then hold exactly one
        // row.
        idleFor(1100);
        ListView found = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_scanner_listView);
        assertEquals(1, found.getAdapter().getCount());
        TextView row = (TextView) found.getAdapter().getView(0, null, found);
        assertEquals("Obbetia 1A2B", row.getText().toString());
        found.performItemClick(null, 0, 0);
    }

    private void answer(int messageId, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private Intent detailIntent(boolean first, boolean erase) {
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(SensorDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ADDRESS, next.getStringExtra(DeviceListActivity.EXTRAS_DEVICE_ADDRESS));
        // Each default is the opposite of the expected value, so a missing extra fails instead of
        // matching by chance.
        assertEquals(first, next.getBooleanExtra(DeviceListActivity.EXTRAS_FIRST_CONNECTION, !first));
        assertEquals(erase, next.getBooleanExtra(DeviceListActivity.EXTRAS_ERASE_DATA, !erase));
        return next;
    }

    /** The list goes to the back and the detail screen opens with the list's intent. */
    private void openDetail(Intent next) {
        // Advertising stops and the list pauses before the detail screen is built. The following
        // 30 s let the connection and first sync finish, which shows as SYNC_STATE_IDLE.
        sensor.stopAdvertising();
        list.pause();
        Robolectric.buildActivity(SensorDetailActivity.class, next).setup();
        idleFor(30000);
        assertTrue(sensor.isConnected());
        assertEquals(SyncState.SYNC_STATE_IDLE, service.deviceStatus(ADDRESS)); // synced
    }

    @Test
    public void pickedSensorIsStoredLastAndDetailScreenConnectsIt() {
        // One sensor is stored first, so the picked one gets index 1, the last place.
        store("00:00:00:00:00:01", 1, 20.0, 40);
        openList();
        plus();
        pick();
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        assertEquals(2, adm.getAmbientDeviceCount());
        assertEquals("Obbetia 1A2B", adm.getAmbientDevice(1).getName());
        assertEquals(ADDRESS, adm.getAmbientDevice(1).getAddress());
        openDetail(detailIntent(true, false));
    }

    @Test
    public void cancelResumesTheListsScanServiceAndReceiver() {
        openList();
        plus();
        idleFor(1100);
        // Cancel must give back what the popup took over: the list's LE scan callback, its sync
        // broadcast receiver and the bound service connection.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_scanner_cancelButton).performClick();
        idle();
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        assertTrue(shadowOf(bm.getAdapter()).getLeScanCallbacks().contains(list.get()));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BleSyncService.ACTION_SYNC_UPDATED)));
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void sensorHoldingLogDataAsksAndEraseClearsItsLog() {
        // A reading on the sensor makes pick ask previous_log_message before anything is stored.
        sensor.addReading(1735689600L, 21.0, 50);
        openList();
        plus();
        pick();
        assertNull(AmbientDeviceManager.get(app).getAmbientDevice(ADDRESS)); // stored only once answered
        // OK stores the sensor and asks for erase in the detail intent. After connecting, both the
        // sensor's log and the app's rows are empty.
        answer(R.string.previous_log_message, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(AmbientDeviceManager.get(app).getAmbientDevice(ADDRESS));
        openDetail(detailIntent(true, true));
        assertTrue(sensor.log.isEmpty());
        assertEquals(0, AmbientDeviceManager.get(app).queryConditionsAll(ADDRESS).getCount());
    }

    @Test
    public void storedSensorKeepOrEraseAndFiveStoredWarnFirst() {
        // The sensor to be picked is stored first, at index 0, under a changed name, and four more
        // make five stored.
        AmbientDevice kept = store(sensor);
        kept.setName("Kitchen");
        for (int i = 1; i <= 4; i++) store("00:00:00:00:00:0" + i, i, 20.0, 40);
        openList();

        plus(); // 5 stored: a warning first, the popup only after OK
        assertNull(shadowOf(app).getLatestPopupWindow());
        answer(R.string.max_devices, DialogInterface.BUTTON_POSITIVE);
        pick();
        answer(R.string.previously_paired_message, DialogInterface.BUTTON_NEGATIVE); // Keep
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        // Keep leaves the same object at index 0 with its name, and the detail intent is not a
        // first connection.
        assertSame(kept, adm.getAmbientDevice(ADDRESS));
        assertEquals(0, kept.sortIndex);
        detailIntent(false, false);

        plus();
        answer(R.string.max_devices, DialogInterface.BUTTON_POSITIVE);
        pick();
        answer(R.string.previously_paired_message, DialogInterface.BUTTON_POSITIVE); // Erase
        AmbientDevice fresh = adm.getAmbientDevice(ADDRESS);
        // Erase puts a new object in its place while the count stays 5. The new object goes last
        // at index 4 with the default name and opens as a first connection without erase.
        assertNotSame(kept, fresh);
        assertEquals(5, adm.getAmbientDeviceCount());
        assertEquals(4, fresh.sortIndex);
        assertEquals("Obbetia 1A2B", fresh.getName());
        detailIntent(true, false);
    }
}
