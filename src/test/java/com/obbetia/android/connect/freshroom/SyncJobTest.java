/*
 * Opening DeviceListActivity must get every stored sensor synced, one after another. The second
 * sensor waits with a write pending while the first syncs. Each then ends idle, with its battery,
 * conditions and log in the app, and with its clock, DST, LCD and alert settings written back.
 * storedSensor pairs each FakeSensor with an AmbientDevice record, and idle moves the main
 * looper's clock so the sensors' posted GATT callbacks run.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleDevice.SyncState;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The list resumes, the service syncs every stored sensor, one at a time. */
public class SyncJobTest extends JobTestBase {

    private static final long T0 = 1735689600L; // 2025-01-01 UTC

    @Test
    public void resumeSyncsEachStoredSensorInTurnAndNewLogDataIsFetched() {
        // Sensor a's 15 readings come as six two-reading packets for the first request, then as
        // packets of two and one and the all-zero end packet for the second.
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        // 15 readings take two requests of up to six packets
        FakeSensor a = storedSensor("C4:7F:51:00:00:0A", 0x000A, 15, 64, 21.7, 52);
        // Sensor b's 3 readings need one request; at -5.5 C the wire value is -55 + 400 = 345,
        // sent as tens 34 and units 5.
        FakeSensor b = storedSensor("C4:7F:51:00:00:0B", 0x000B, 3, 71, -5.5, 38);
        // After the sync, b must still show index 2, which an LCD write (0x74) changes only when
        // bit 0x10 is set, and the app's record must hold Fahrenheit.
        b.lcdCelsius = false;
        b.lcdScroll = false;
        b.lcdDisplayIndex = 2;

        Robolectric.buildActivity(DeviceListActivity.class).setup();
        idle(1);
        assertEquals(2, service.connectedDeviceCount());
        assertEquals(SyncState.SYNC_STATE_DISCOVERING_SERVICES, service.deviceStatus(a.address));
        assertEquals(SyncState.SYNC_STATE_CONNECTED, service.deviceStatus(b.address));
        assertTrue(service.deviceWritePending(b.address)); // waits for the single sync slot

        idle(30);
        for (FakeSensor s : new FakeSensor[] {a, b}) {
            AmbientDevice d = adm.getAmbientDevice(s.address);
            assertEquals(SyncState.SYNC_STATE_IDLE, service.deviceStatus(s.address));
            // the app holds what the sensor has
            assertEquals(s.battery, d.batteryLevel);
            assertEquals(s.tempC, d.currentTempC, 0.01);
            assertEquals(s.humidity, d.currentHumidity, 0);
            assertHoldsLog(adm, s);
            // the sensor holds what the app wrote
            assertClockNow(s.clock);
            long now = System.currentTimeMillis();
            // The expected byte is 24 plus the zone's offset in half hours, cut toward zero: UTC+2
            // gives 7,200,000 / 1,800,000 = 4, so 28; UTC-5 gives 14; UTC+5:45 gives 11.5, so 35.
            assertEquals(24 + TimeZone.getDefault().getOffset(now) / 1800000, s.dst[s.dst.length - 1]);
            assertEquals(d.lcdEnabled, s.lcdOn);
            assertEquals(d.tempUnitsC, s.lcdCelsius);
            assertEquals(d.timeFormat24, s.lcd24h);
            assertEquals(d.lcdScroll, s.lcdScroll);
            // The sensor decodes a limit as (tens * 10 + units - 400) / 10, so 12.5 C must arrive
            // as 52 and 5.
            assertTrue(s.alertTemp && s.alertHumidity);
            assertEquals(12.5, s.alertLowC, 0.01);
            assertEquals(28.0, s.alertHighC, 0.01);
            assertEquals(30, s.alertLowHumidity);
            assertEquals(70, s.alertHighHumidity);
        }
        assertEquals(2, b.lcdDisplayIndex);
        assertEquals(false, adm.getAmbientDevice(b.address).tempUnitsC);

        // a new reading and the sensor's notice: only the new reading is fetched
        a.addReading(T0 + 15 * a.loggingSec, 19.4, 58);
        assertTrue(a.pushNewLogData());
        idle(10);
        // The sensor sends only readings strictly later than the device time in a 0x04 request,
        // but its whole log for 0x02.
        assertEquals(1, service.getConditionsReceived(a.address));
        assertHoldsLog(adm, a);
        assertEquals(SyncState.SYNC_STATE_IDLE, service.deviceStatus(a.address));
    }

    @Test
    public void aSensorLostWhileSubscribingDoesNotHoldUpTheNextOne() {
        FakeSensor a = storedSensor("C4:7F:51:00:00:0A", 0x000A, 3, 64, 21.7, 52);
        FakeSensor b = storedSensor("C4:7F:51:00:00:0B", 0x000B, 3, 71, -5.5, 38);

        Robolectric.buildActivity(DeviceListActivity.class).setup();
        // the first subscription write is acknowledged, then the sensor goes out of range
        while (service.deviceStatus(a.address) != SyncState.SYNC_STATE_SUBSCRIBING) {
            // Runs one task at a time, so the loop stops just as a turns to subscribing, before
            // its later answers run.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        a.silent = true;
        idle(3);
        // The sensor leaves the connected list at once; the app hears disconnected with status 8
        // only once the looper runs.
        a.dropLink(8);

        idle(60);
        assertEquals(SyncState.SYNC_STATE_IDLE, service.deviceStatus(b.address));
        assertClockNow(b.clock);
        assertHoldsLog(AmbientDeviceManager.get(app), b);
    }

    /** A sensor stored as pairing stores it; its battery and conditions have changed since. */
    private FakeSensor storedSensor(String address, int serial,
            int readings, int battery, double tempC, int humidity) {
        FakeSensor s = new FakeSensor(app, address, serial);
        s.broadcastMode = true;
        for (int i = 0; i < readings; i++) {
            s.addReading(T0 + i * s.loggingSec, tempC + i * 0.7, humidity + i);
        }
        AmbientDevice d = store(s);
        d.alertEnabled = true;
        d.alertLowTempValue = 12.5;
        d.alertHighTempValue = 28.0;
        d.alertEnabledHumidity = true;
        d.alertLowHumidityValue = 30;
        d.alertHighHumidityValue = 70;
        s.battery = battery;
        s.tempC = tempC;
        s.humidity = humidity;
        return s;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertHoldsLog(AmbientDeviceManager adm, FakeSensor s) {
        // Rows are matched in order against s.log, oldest first here, and timestamp must be in
        // Unix seconds, so the app must add back the device epoch that the packets leave out.
        Cursor c = adm.queryConditionsAll(s.address);
        try {
            assertEquals(s.log.size(), c.getCount());
            for (FakeSensor.Reading r : s.log) {
                assertTrue(c.moveToNext());
                assertEquals(r.unixSec, c.getLong(c.getColumnIndexOrThrow("timestamp")));
                assertEquals(r.tempC, c.getDouble(c.getColumnIndexOrThrow("tempC")), 0.01);
                assertEquals(r.humidity, c.getDouble(c.getColumnIndexOrThrow("humidity")), 0);
            }
        } finally {
            c.close();
        }
    }

    /** Year / 100, year % 100, month, day, hour, minute, second: within minutes of now. */
    private static void assertClockNow(byte[] t) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Calendar months start at 0, hence t[2] - 1; the year is rebuilt from its century and
        // year-in-century bytes.
        cal.set(t[0] * 100 + t[1], t[2] - 1, t[3], t[4], t[5], t[6]);
        assertTrue(Math.abs(cal.getTimeInMillis() - System.currentTimeMillis()) < 5 * 60 * 1000);
    }
}
