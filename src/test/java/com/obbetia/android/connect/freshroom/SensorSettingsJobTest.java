/*
 * Tests the per-sensor settings screen against a FakeSensor. Setup stores a sensor with three
 * hourly readings, has the service connect and sync it, and opens the screen's list for that
 * address. Each click renders a row from the adapter, clicks a view in it and advances the looper
 * so the command can reach the sensor. The test then checks both the stored AmbientDevice and the
 * FakeSensor's fields. Setup sets the default Java and Joda-Time zones, which the DST rows depend
 * on, and they are restored after each test.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Display, DST, logging and log data settings reach the sensor. */
public class SensorSettingsJobTest extends JobTestBase {

    private static final String ADDR = "C4:7F:51:00:00:11";
    private static final long T0 = 1735689600L;
    /**
     * Captured at construction, before setup changes the defaults, so restoreZone can put them
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();
    private FakeSensor s;
    private AmbientDevice d;
    private ListView list;

    @Before
    public void syncedSensorAndScreen() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));
        s = new FakeSensor(app, ADDR, 0x11);
        // Readings one hour apart from T0: 20, 21, 22 °C and 40, 41, 42 %.
        for (int i = 0; i < 3; i++) s.addReading(T0 + i * 3600, 20 + i, 40 + i);
        d = store(s);
        // The following 30 s let the sync pull the three readings into the app.
        service.connectAllDevices();
        idleFor(30000);
        Intent intent = new Intent(app, SensorSettingsActivity.class).putExtra("DEVICE_ADDRESS", ADDR);
        list = Robolectric.buildActivity(SensorSettingsActivity.class, intent).setup().get()
                .findViewById(R.id.activity_sensor_settings_listView);
        idle();
        assertSyncReceiversNotExported();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    private View row(int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    /**
     * 3 s of looper time after each click lets the write to the sensor finish.
     */
    private void clickIn(int pos, int id) {
        row(pos).findViewById(id).performClick();
        idleFor(3000);
    }

    private String text(int pos, int id) {
        return ((TextView) row(pos).findViewById(id)).getText().toString();
    }

    /**
     * Closes the cursor even if getCount throws.
     */
    private int appRows() {
        Cursor c = AmbientDeviceManager.get(app).queryConditionsAll(ADDR);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void unitsTimeFormatAndAutoDstSyncTheSensor() {
        // Row 1 holds the units and row 2 the time format.
        clickIn(1, R.id.list_item_segmented_seg2); // °F
        assertFalse(d.tempUnitsC);
        assertFalse(s.lcdCelsius);
        s.lcdCelsius = true;
        // The sensor's field is reset to detect any write, and clicking the segment that is
        // already selected leaves it untouched.
        clickIn(1, R.id.list_item_segmented_seg2); // the selected segment again: nothing is sent
        assertFalse(d.tempUnitsC);
        assertTrue(s.lcdCelsius);
        clickIn(2, R.id.list_item_segmented_seg1); // 12 h
        assertFalse(s.lcd24h);

        // DST on: time zone and next change rows
        assertEquals(14, list.getAdapter().getCount());
        // With DST on the list has 14 rows: row 5 shows the zone and row 6 the next change.
        assertEquals(app.getString(R.string.time_zone), text(5, R.id.list_item_double_mainTextView));
        assertEquals("Europe/Berlin", text(5, R.id.list_item_double_detailTextView));
        assertEquals(app.getString(R.string.next_change), text(6, R.id.list_item_double_mainTextView));
        assertNotEquals(app.getString(R.string.no_dst), text(6, R.id.list_item_double_detailTextView));

        // Clearing clock and dst shows what each DST switch sends. Switching off sends the clock
        // and one DST entry and removes two rows. Switching on sends the clock and 10 entries and
        // brings the rows back.
        s.clock = null;
        s.dst = null;
        clickIn(4, R.id.list_item_switch_switch);
        assertFalse(d.dstEnabled);
        assertEquals(12, list.getAdapter().getCount());
        assertNotNull(s.clock);
        assertEquals(1, s.dst.length);

        s.clock = null;
        clickIn(4, R.id.list_item_switch_switch);
        assertEquals(14, list.getAdapter().getCount());
        assertNotNull(s.clock);
        assertEquals(10, s.dst.length);
    }

    @Test
    public void loggingIntervalDownloadAllAndDeleteLogData() {
        // Rows below the DST rows shift down by k.
        int k = 2; // DST rows shown
        // Row 8 holds the logging interval, and its three segments send 60, 900 and 3600 seconds.
        clickIn(6 + k, R.id.list_item_measurement_seg1);
        assertEquals(60, s.loggingSec);
        clickIn(6 + k, R.id.list_item_measurement_seg2);
        assertEquals(900, s.loggingSec);
        clickIn(6 + k, R.id.list_item_measurement_seg3);
        assertEquals(3600, s.loggingSec);

        // a reading older than the app's newest comes only with the whole log
        assertEquals(3, appRows());
        // This reading is older than the app's newest, so only download-all at row 10 brings the
        // app to 4 rows.
        s.log.add(0, new FakeSensor.Reading(T0 - 3600, 18.5, 50));
        list.performItemClick(row(8 + k), 8 + k, 0);
        idleFor(15000);
        assertEquals(4, appRows());

        // Row 12 opens a dialog whose items 0, 1 and 2 delete from app and sensor, app only, and
        // sensor only. Clearing only the app leaves the sensor's 4 readings in place.
        deleteFrom(1, k); // app only
        assertEquals(0, appRows());
        assertEquals(4, s.log.size());

        AmbientDeviceManager.get(app).insertCondition(ADDR, T0, 21.0, 44);
        deleteFrom(2, k); // sensor only
        assertEquals(1, appRows());
        assertTrue(s.log.isEmpty());

        s.addReading(T0 + 7200, 22.0, 45);
        deleteFrom(0, k); // app and sensor
        assertEquals(0, appRows());
        assertTrue(s.log.isEmpty());
    }

    /**
     * Clicks the delete row, picks dialog item which, and waits 3 s for the command to reach the
     * sensor.
     */
    private void deleteFrom(int which, int k) {
        list.performItemClick(row(10 + k), 10 + k, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idleFor(3000);
    }
}
