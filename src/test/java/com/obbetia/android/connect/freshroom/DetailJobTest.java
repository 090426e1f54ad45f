/*
 * Opens the detail screen for a new sensor with the first-connection extra and follows it through.
 * The screen first shows the stored advert values. After the sync it shows the sensor's own
 * reading in the sensor's display unit. Its settings button then starts the master settings screen
 * for the same address. The sensor's values are changed after store() so the two phases can be
 * told apart.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ble.BleDevice.SyncState;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A sensor's detail screen connects it the first time, shows its conditions and opens its settings. */
public class DetailJobTest extends JobTestBase {

    private static final String ADDRESS = "C4:7F:51:00:1A:2B";

    private static String text(SensorDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstConnectionSyncsAndShowsConditionsThenOpensSettings() {
        FakeSensor s = new FakeSensor(app, ADDRESS, 0x1A2B);
        store(s); // 22.3 °C, 45 %, 87 % from the advert
        // These differ from the advert values, so any text below that shows them came from the
        // sync.
        s.tempC = 19.6;
        s.humidity = 61;
        s.battery = 64;
        s.lcdCelsius = false; // the sensor shows °F

        Intent intent = new Intent(app, SensorDetailActivity.class)
                .putExtra(DeviceListActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DeviceListActivity.EXTRAS_FIRST_CONNECTION, true);
        SensorDetailActivity a = Robolectric.buildActivity(SensorDetailActivity.class, intent).setup().get();
        // Before any simulated time passes, the screen shows the stored advert values.
        assertEquals("22.3ºC", text(a, R.id.activity_sensor_detail_temp));
        assertEquals("45%", text(a, R.id.activity_sensor_detail_humidity));
        assertSyncReceiversNotExported();

        idleFor(30000);
        assertTrue(s.isConnected());
        assertEquals(SyncState.SYNC_STATE_IDLE, service.deviceStatus(ADDRESS));
        // 19.6 °C shown in °F: 19.6 × 9 / 5 + 32 = 67.28, shown as 67.3. The screen follows the
        // unit the sensor displays.
        assertEquals("67.3ºF", text(a, R.id.activity_sensor_detail_temp));
        assertEquals("61%", text(a, R.id.activity_sensor_detail_humidity));
        assertEquals(a.getString(R.string.battery) + ": 64%", text(a, R.id.activity_sensor_detail_battery));

        a.findViewById(R.id.activity_sensor_detail_settings_button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SensorMasterSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ADDRESS, next.getStringExtra(SensorMasterSettingsActivity.EXTRAS_DEVICE_ADDRESS));
    }
}
