/*
 * Drives BleDevice through the service against a FakeSensor to check its timing rules. These cover
 * how long a sync step waits for an answer, how often it is resent, when the link is closed and
 * reopened, and when the sensor is let go. synced() stores and fully syncs the sensor first, so
 * every test starts from the idle state. The DST test changes the default zone for both java.util
 * and Joda-Time together, and restoreZone puts both back after each test so later tests keep the
 * original zone.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.BleDevice.SyncState;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** BleDevice: step timeouts and retries, the DST packet. */
public class BleDeviceRulesTest extends JobTestBase {

    private static final String ADDR = "C4:7F:51:00:00:15";
    /**
     * Captured when the test instance is built, before any test changes them, so restoreZone can
     * put them back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    private static void setZone(String id) {
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        DateTimeZone.setDefault(DateTimeZone.forID(id));
    }

    private FakeSensor synced() {
        FakeSensor s = new FakeSensor(app, ADDR, 0x15);
        store(s);
        service.connectAllDevices();
        idleFor(30000);
        assertEquals(SyncState.SYNC_STATE_IDLE, service.deviceStatus(ADDR));
        return s;
    }

    /** Counts the app's characteristic writes on one link and passes everything on to the stand-in. */
    private static class WriteCounter extends BluetoothGattCallback {
        final BluetoothGattCallback sensor;
        int writes;

        WriteCounter(BluetoothGattCallback sensor) {
            this.sensor = sensor;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sensor.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sensor.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Counted before forwarding, so the count already includes a write when the wrapped
            // callback reacts to it.
            writes++;
            sensor.onCharacteristicWrite(g, c, status);
        }
    }

    @Test
    public void unansweredStepIsSentTwiceMoreThenTheLinkIsDroppedAndReopened() {
        FakeSensor s = synced();
        List<BluetoothGatt> gatts = shadowOf(s.device).getBluetoothGatts();
        int opened = gatts.size();
        // The last gatt opened is the link the sync left open. Replacing its callback means only
        // writes on this link are counted.
        ShadowBluetoothGatt link = shadowOf(gatts.get(opened - 1));
        WriteCounter counter = new WriteCounter(link.getGattCallback());
        link.setGattCallback(counter);

        service.startLCDSettingsSync(ADDR); // the fast discovery is answered at once
        // Silenced only after the call, so the discovery is answered and the first step write is
        // not.
        s.silent = true;
        idle();
        assertEquals(SyncState.SYNC_STATE_LCD_SETTINGS, service.deviceStatus(ADDR));
        assertEquals(1, counter.writes);
        // Timeline: the first write goes at 0 and nothing follows by 7.9 s, but the resend has
        // gone by 8.1 s, so a step waits 8 s. A third write comes 8 s later, and the link still
        // stands after two resends.
        idleFor(7900);
        assertEquals(1, counter.writes);
        idleFor(200);
        assertEquals(2, counter.writes);
        idleFor(8000);
        assertEquals(3, counter.writes);
        assertTrue(s.isConnected());

        s.silent = false; // answers the new link
        // 8 s after the last resend, the old link is closed with no further write and exactly one
        // new gatt is opened. The sensor now answers, so the sync finishes and the state returns
        // to idle.
        idleFor(8000);
        assertEquals(3, counter.writes);
        assertTrue(link.isClosed());
        assertEquals(opened + 1, shadowOf(s.device).getBluetoothGatts().size());
        idleFor(30000);
        assertTrue(s.isConnected());
        assertEquals(SyncState.SYNC_STATE_IDLE, service.deviceStatus(ADDR));
    }

    @Test
    public void unansweredSettingsDiscoveryDropsTheLinkAfterTwoSeconds() {
        FakeSensor s = synced();
        List<BluetoothGatt> gatts = shadowOf(s.device).getBluetoothGatts();
        int opened = gatts.size();
        BluetoothGatt first = gatts.get(opened - 1);
        s.silent = true;
        service.startLCDSettingsSync(ADDR); // starts with a fast discovery, which gets no answer
        // 2.5 s covers the 2 s discovery timeout with room to spare. A closed first link and one
        // more gatt show it was dropped and reopened.
        idleFor(2500);
        assertTrue("link dropped by the discovery timeout", shadowOf(first).isClosed());
        assertEquals(opened + 1, shadowOf(s.device).getBluetoothGatts().size());
    }

    @Test
    public void lostReplyIsAskedAgainAndASensorThatNeverRepliesIsLetGo() {
        FakeSensor s = synced();
        // One reading is offered as new log data and its reply is lost during the first 5 s. The
        // request is expected to be asked again, leaving one row in the log, not zero or two.
        s.addReading(1735689600L, 21.0, 50);
        assertTrue(s.pushNewLogData());
        s.notificationsLost = true; // the reply to the log request is lost once
        idleFor(5000);
        s.notificationsLost = false;
        idleFor(10000);
        assertEquals(1, AmbientDeviceManager.get(app).queryConditionsAll(ADDR).getCount());
        assertEquals(SyncState.SYNC_STATE_IDLE, service.deviceStatus(ADDR));

        // no reply ever: each link runs into the timeouts; two reconnects, then it is let go
        int opened = shadowOf(s.device).getBluetoothGatts().size();
        s.notificationsLost = true;
        service.startConditionsAllSync(ADDR);
        // Ten minutes of simulated time lets every timeout run out. Exactly two more gatts means
        // two reconnects, after which the sensor is left disconnected.
        idleFor(600000);
        assertEquals(opened + 2, shadowOf(s.device).getBluetoothGatts().size());
        assertFalse(s.isConnected());
    }

    @Test
    public void dstPacketWithAndWithoutDaylightSaving() {
        setZone("Europe/Berlin");
        FakeSensor s = synced();
        // The expected packet comes from the zone's next transition. It holds the date and time
        // just before the change in the old offset, with the year split into year / 100 and year %
        // 100. Then come 60, a byte that is 1 when the change adds offset, and 24 plus the old
        // offset in half hours: 3600 s gives 24 + 2 = 26, and 7200 s gives 28.
        ZoneOffsetTransition next = ZoneId.of("Europe/Berlin").getRules().nextTransition(Instant.now());
        LocalDateTime at = next.getDateTimeBefore(); // in the offset before the change
        int before = next.getOffsetBefore().getTotalSeconds();
        int after = next.getOffsetAfter().getTotalSeconds();
        byte[] expected = {(byte) (at.getYear() / 100), (byte) (at.getYear() % 100), (byte) at.getMonthValue(),
                (byte) at.getDayOfMonth(), (byte) at.getHour(), (byte) at.getMinute(), (byte) at.getSecond(),
                60, (byte) (after > before ? 1 : 0), (byte) (24 + before / 1800)};
        assertArrayEquals(expected, s.dst);

        // A zone with no transitions: after a clock and DST sync the sensor holds just the single
        // byte 42.
        setZone("Asia/Tokyo");
        service.startClockDSTSync(ADDR);
        idleFor(3000);
        assertArrayEquals(new byte[] {42}, s.dst);
    }
}
