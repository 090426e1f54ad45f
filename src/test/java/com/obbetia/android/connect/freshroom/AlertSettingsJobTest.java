/*
 * Opens the alert settings screen for one synced sensor and works its rows. The LED switch and the
 * brightness segments are expected to reach the sensor at once. Changed alert limits are expected
 * to be sent only when the screen resumes. The @Before step stores the sensor with temperature
 * alerts on and runs a full sync, so later assertions compare against what that sync wrote. open()
 * must run before row() or clickIn(), since both read the list it sets.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** LED and brightness settings, the alert rows, alerts sent on coming back. */
public class AlertSettingsJobTest extends JobTestBase {

    private static final String ADDR = "C4:7F:51:00:00:12";
    private FakeSensor s;
    private AmbientDevice d;
    private ActivityController<SensorAlertSettingsActivity> screen;
    private ListView list;

    @Before
    public void syncedSensor() {
        s = new FakeSensor(app, ADDR, 0x12);
        d = store(s);
        d.alertEnabled = true; // the LED rows show once an alert is on
        d.alertLowTempValue = 12.0;
        d.alertHighTempValue = 27.0;
        // A full connect and sync with 30 s of simulated time, so the sensor holds the 12 and 27
        // limits before any test starts; the second test relies on the 27 still being there.
        service.connectAllDevices();
        idleFor(30000);
    }

    private void open() {
        Intent intent = new Intent(app, SensorAlertSettingsActivity.class).putExtra("DEVICE_ADDRESS", ADDR);
        screen = Robolectric.buildActivity(SensorAlertSettingsActivity.class, intent).setup();
        list = screen.get().findViewById(R.id.activity_sensor_alert_settings_listView);
        idle();
    }

    /**
     * Asks the adapter for a fresh row view instead of a laid-out child, so no layout pass is
     * needed before a click.
     */
    private View row(int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    private void clickIn(int pos, int id) {
        row(pos).findViewById(id).performClick();
        // Three seconds lets the write started by the click reach the sensor before the caller
        // asserts on it.
        idleFor(3000);
    }

    @Test
    public void ledSwitchAndBrightnessSyncTheSensor() {
        open();
        assertSyncReceiversNotExported();
        // Six rows while the LED is on. The switch at position 4 turns the sensor's LED off and
        // on, and the row count follows it: five when off, six when on again.
        assertEquals(6, list.getAdapter().getCount());
        clickIn(4, R.id.list_item_switch_switch);
        assertFalse(s.ledOn);
        assertEquals(5, list.getAdapter().getCount());
        clickIn(4, R.id.list_item_switch_switch);
        assertTrue(s.ledOn);
        assertEquals(6, list.getAdapter().getCount());

        // Picks level 2 in the row at position 5. The level is expected in the stored device and
        // on the sensor, and a demo packet is expected whose first byte is checked.
        clickIn(5, R.id.list_item_segmented5_seg2);
        assertEquals(2, d.ledBrightnessLevel);
        assertEquals(2, s.ledBrightness);
        assertEquals(0x79, s.ledDemo[0]);
        // Clearing the recorded demo lets the repeat click show that choosing the level already
        // selected sends no demo.
        s.ledDemo = null;
        clickIn(5, R.id.list_item_segmented5_seg2); // the selected level again: no demo
        assertNull(s.ledDemo);
        assertEquals(2, d.ledBrightnessLevel);
    }

    @Test
    public void alertRowsOpenLimitsAndComingBackSendsAlerts() {
        // limits changed since the last sync; opening the screen sends nothing
        d.alertHighTempValue = 30.5;
        d.alertEnabledHumidity = true;
        d.alertLowHumidityValue = 35;
        d.alertHighHumidityValue = 65;
        open();
        idleFor(3000);
        // After opening and 3 s, the sensor still holds 27 from setup and humidity alerts are off,
        // so nothing changed above has been sent yet.
        assertEquals(27.0, s.alertHighC, 0.01);
        assertFalse(s.alertHumidity);

        // Index 0 is unused so that types[pos] lines up with the row positions 1 and 2 that the
        // loop clicks.
        String[] types = {null, "temperature", "humidity"};
        for (int pos = 1; pos <= 2; pos++) {
            list.performItemClick(row(pos), pos, 0);
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(AlarmSettingsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(types[pos], next.getStringExtra(SensorAlertSettingsActivity.EXTRAS_ALERT_TYPE));
            assertEquals(ADDR, next.getStringExtra("DEVICE_ADDRESS"));
        }

        // A short pause and resume, as when coming back from the limit screens, is what sends the
        // changed limits: both alert types and all four values are expected on the sensor
        // afterwards.
        screen.pause();
        idleFor(500);
        screen.resume();
        idleFor(3000);
        assertTrue(s.alertTemp && s.alertHumidity);
        assertEquals(12.0, s.alertLowC, 0.01);
        assertEquals(30.5, s.alertHighC, 0.01);
        assertEquals(35, s.alertLowHumidity);
        assertEquals(65, s.alertHighHumidity);
    }
}
