/*
 * Feeds raw advertisement bytes to AmbientDeviceAdvObject and checks the fields it decodes.
 * sensorRecord() builds a 31-byte record from a fixed table, with the flags byte and two
 * temperature bytes as parameters. device() gets a BluetoothDevice for an address from the
 * Robolectric adapter. AmbientDeviceManagerTest reuses both helpers to pair sensors. The tests
 * cover a full record, the two flag bits, and records from another maker or cut short, which must
 * leave every field at its empty default.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.obbetia.android.connect.freshroom.ble.parser.AmbientDeviceAdvObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmbientDeviceAdvObjectTest {

    /** Flags, the FEB1 service, the sensor's 13 data bytes, then the zero padding a phone hands in. */
    static byte[] sensorRecord(int flags, int tens, int units) {
        // The table fills the first 22 bytes; the rest stay zero.
        byte[] r = new byte[31];
        int[] v = {0x02, 0x01, 0x06,
                0x03, 0x03, 0xB1, 0xFE,
                0x0E, 0xFF, 4, flags, 0x1A, 0x2B, 87, tens, units, 45, 0x10, 0x20, 0xFF, 1, 2};
        // The cast keeps the low eight bits, so table entries such as 0xFF are stored as -1 in the
        // byte array.
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /**
     * Depends on the Robolectric application, so it works only under the Robolectric runner.
     */
    static BluetoothDevice device(String address) {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
    }

    @Test public void fullRecordDecodesEveryField() {
        BluetoothDevice d = device("AA:BB:CC:DD:EE:01");
        AmbientDeviceAdvObject a = new AmbientDeviceAdvObject(d, sensorRecord(0, 62, 3));
        assertEquals("FEB1", a.getUUID());
        assertSame(d, a.getDevice());
        assertEquals("AA:BB:CC:DD:EE:01", a.getAddress());
        assertEquals(4, a.getDeviceType());
        // A flags value of 0 leaves both broadcast mode and data-exists false.
        assertFalse(a.isBroadcastMode());
        assertFalse(a.getDataExists());
        assertEquals("1A2B", a.getHexName());
        assertEquals(87, a.getBatteryLevel());
        // The test expects the temperature bytes 62 and 3 to read as 22.3 °C.
        assertEquals(22.3, a.getCurrentTempC(), 1e-9);
        assertEquals(45.0, a.getCurrentHumidity(), 1e-9);
        assertEquals(0x10, a.getNormalColorR());
        assertEquals(0x20, a.getNormalColorG());
        assertEquals(0xFF, a.getNormalColorB());
        assertEquals("1.2", a.getFirmwareVersion());
    }

    @Test public void flagsAndNegativeTemperature() {
        // Flags 0x01 sets only broadcast mode and 0x02 sets only data-exists. The temperature
        // bytes 34 and 5 are expected to read as -5.5 °C.
        AmbientDeviceAdvObject broadcast = new AmbientDeviceAdvObject(device("AA:BB:CC:DD:EE:01"), sensorRecord(0x01, 34, 5));
        assertTrue(broadcast.isBroadcastMode());
        assertFalse(broadcast.getDataExists());
        assertEquals(-5.5, broadcast.getCurrentTempC(), 1e-9);

        AmbientDeviceAdvObject data = new AmbientDeviceAdvObject(device("AA:BB:CC:DD:EE:01"), sensorRecord(0x02, 62, 3));
        assertFalse(data.isBroadcastMode());
        assertTrue(data.getDataExists());
    }

    @Test public void foreignAndTruncatedRecordsGiveNoSensor() {
        BluetoothDevice d = device("11:22:33:44:55:66");
        // another maker's beacon: flags, a heart-rate service and 25 bytes of its own data
        byte[] beacon = new byte[30];
        beacon[0] = 0x02; beacon[1] = 0x01; beacon[2] = 0x06;
        beacon[3] = 0x03; beacon[4] = 0x03; beacon[5] = 0x0D; beacon[6] = 0x18;
        beacon[7] = 0x16; beacon[8] = (byte) 0xFF;
        Arrays.fill(beacon, 9, 30, (byte) 0x4C);
        assertNoSensor(new AmbientDeviceAdvObject(d, beacon));
        // A null record and a two-byte scrap must also give the defaults rather than throw.
        assertNoSensor(new AmbientDeviceAdvObject(d, null));
        assertNoSensor(new AmbientDeviceAdvObject(d, new byte[] {(byte) 0xFF, 0x03}));

        // every cut of the sensor's record inside its structures
        byte[] full = sensorRecord(0, 62, 3);
        // Prefixes of 0 to 21 bytes all give no sensor, and the 22-byte prefix, the end of the
        // table, decodes FEB1, so 22 is the shortest record accepted.
        for (int n = 0; n < 22; n++) {
            assertNoSensor(new AmbientDeviceAdvObject(d, Arrays.copyOf(full, n)));
        }
        assertEquals("FEB1", new AmbientDeviceAdvObject(d, Arrays.copyOf(full, 22)).getUUID());
    }

    /**
     * The empty defaults: empty strings, zero numbers and false flags.
     */
    private static void assertNoSensor(AmbientDeviceAdvObject a) {
        assertEquals("", a.getUUID());
        assertEquals(0, a.getDeviceType());
        assertFalse(a.isBroadcastMode());
        assertFalse(a.getDataExists());
        assertEquals("", a.getHexName());
        assertEquals(0, a.getBatteryLevel());
        assertEquals(0.0, a.getCurrentTempC(), 0);
        assertEquals("", a.getFirmwareVersion());
    }
}
