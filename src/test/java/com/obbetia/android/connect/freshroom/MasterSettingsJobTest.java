/*
 * Tests the sensor master settings screen. open() stores one sensor, lets the list screen have the
 * service connect it, then pauses the list and builds the settings screen for that address. The
 * first test checks the shown serial, firmware and name, and that the name is trimmed and saved on
 * pause, with a blank name falling back to the default. The second checks that alert and detailed
 * settings are refused with a dialog while the sensor syncs, and that they open their screens once
 * the looper clock has moved on.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rename, serial and firmware; alert and detailed settings only while the sensor is idle. */
public class MasterSettingsJobTest extends JobTestBase {

    private static final String ADDRESS = "C4:7F:51:00:1A:2B";

    /**
     * The same object the manager holds, so name changes made by the screen show up here.
     */
    private AmbientDevice stored;

    /** The list has the service connect the stored sensor (it is syncing now); then its settings open. */
    private ActivityController<SensorMasterSettingsActivity> open() {
        stored = store(new FakeSensor(app, ADDRESS, 0x1A2B));
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // Runs the list's startup work so the service starts connecting the stored sensor before
        // settings open.
        idle();
        // Pausing the list leaves only the settings screen in the foreground.
        list.pause();
        Intent intent = new Intent(app, SensorMasterSettingsActivity.class)
                .putExtra(SensorMasterSettingsActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS);
        ActivityController<SensorMasterSettingsActivity> c = Robolectric.buildActivity(SensorMasterSettingsActivity.class, intent).setup();
        idle(); // the service connection
        return c;
    }

    @Test
    public void renameSavedOnPauseBlankGetsDefaultName() {
        ActivityController<SensorMasterSettingsActivity> c = open();
        SensorMasterSettingsActivity a = c.get();
        // The serial 0x1A2B shows as (1A2B) here and as the suffix of the default name.
        assertEquals("(1A2B)", ((TextView) a.findViewById(R.id.activity_sensor_master_settings_serial_number)).getText().toString());
        assertEquals("1.4", ((TextView) a.findViewById(R.id.activity_sensor_master_settings_versionTextView)).getText().toString());
        EditText name = a.findViewById(R.id.activity_sensor_master_settings_nameTextView);
        assertEquals("Obbetia 1A2B", name.getText().toString());
        assertSyncReceiversNotExported();

        name.setText("  Kitchen ");
        // The name is saved on pause, with the surrounding spaces trimmed.
        c.pause();
        assertEquals("Kitchen", stored.getName());
        c.resume();
        // A name of only spaces trims to empty, so the default name is restored.
        name.setText("   ");
        c.pause();
        assertEquals("Obbetia 1A2B", stored.getName());
    }

    @Test
    public void subSettingsOpenOnlyWhileSensorIsIdle() {
        SensorMasterSettingsActivity a = open().get();

        for (int id : new int[] {R.id.activity_sensor_master_settings_alert_settings_layout,
                R.id.activity_sensor_master_settings_detailed_sensor_settings_layout}) {
            // Right after open the sensor is still syncing, so each layout shows
            // sensor_not_connected_message and starts nothing.
            a.findViewById(id).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(a.getString(R.string.sensor_not_connected_message), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            assertNull(shadowOf(a).getNextStartedActivity());
        }

        // After 30 s of looper time the sync has finished, so both layouts start their activities
        // and the detailed settings intent carries the address.
        idleFor(30000); // synced
        a.findViewById(R.id.activity_sensor_master_settings_alert_settings_layout).performClick();
        assertEquals(SensorAlertSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.activity_sensor_master_settings_detailed_sensor_settings_layout).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SensorSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ADDRESS, next.getStringExtra(SensorMasterSettingsActivity.EXTRAS_DEVICE_ADDRESS));
    }
}
