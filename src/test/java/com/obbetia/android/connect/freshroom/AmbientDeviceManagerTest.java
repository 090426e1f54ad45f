/*
 * Exercises AmbientDeviceManager, the process-wide store that keeps paired sensors in order and
 * logs their readings by address. pair() builds a sensor from the test advertisement with a sort
 * index equal to the current count and adds it, so each new sensor goes last. forgetInstance()
 * clears the static instance by reflection, so the next get() has to read back what
 * saveAmbientDevices() wrote, as after a restart. The reading tests use insertCondition, the
 * timestamp queries and the delete, all keyed by address.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDeviceManager;
import com.obbetia.android.connect.freshroom.ble.parser.AmbientDeviceAdvObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmbientDeviceManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A sensor as pairing makes it: from its advertisement, placed last. */
    private AmbientDevice pair(String address) {
        // get() hands out the shared instance. The count is read before the add, so with two
        // sensors stored the new one gets sort index 2.
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        AmbientDeviceAdvObject adv = new AmbientDeviceAdvObject(AmbientDeviceAdvObjectTest.device(address),
                AmbientDeviceAdvObjectTest.sensorRecord(0, 62, 3));
        AmbientDevice d = new AmbientDevice(adv, "Obbetia", adm.getAmbientDeviceCount());
        adm.addAmbientDevice(d);
        return d;
    }

    /** As after a restart: the process-wide instance is gone, the files stay. */
    private static void forgetInstance() throws Exception {
        // The field is looked up by its name as a string, so renaming it fails only at runtime,
        // with NoSuchFieldException.
        Field f = AmbientDeviceManager.class.getDeclaredField("sAmbientDeviceManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test public void j15SensorsSettingsAndReadingsSurviveRestart() throws Exception {
        AmbientDeviceManager before = AmbientDeviceManager.get(app);
        pair("AA:BB:CC:DD:EE:01").setName("Kitchen");
        AmbientDevice b = pair("AA:BB:CC:DD:EE:02");
        b.tempUnitsC = false;
        b.alertEnabled = true;
        b.alertHighTempValue = 28.5;
        // Swapping before the save checks that the order is written, not only the contents: after
        // the restart the second sensor paired comes first.
        before.swapAmbientDeviceIndexForIndex(0, 1);
        before.insertCondition("AA:BB:CC:DD:EE:01", 1700000000L, 21.5, 40);
        before.saveAmbientDevices();

        forgetInstance();
        AmbientDeviceManager after = AmbientDeviceManager.get(app);
        // A different instance shows that the values below came from storage, not from the object
        // still in memory.
        assertNotSame(before, after);
        assertEquals(2, after.getAmbientDeviceCount());
        AmbientDevice first = after.getAmbientDevice(0);
        assertEquals("AA:BB:CC:DD:EE:02", first.getAddress());
        assertFalse(first.tempUnitsC);
        assertTrue(first.alertEnabled);
        assertEquals(28.5, first.alertHighTempValue, 0);
        assertEquals("Kitchen", after.getAmbientDevice(1).getName());
        // The hex name comes from the advertisement used at pairing and survives the restart as
        // well.
        assertEquals("1A2B", after.getAmbientDevice(1).getHexName());
        assertEquals(1700000000L, after.getLastTimestampForConditionsLog("AA:BB:CC:DD:EE:01"));
    }

    @Test public void deleteClosesThePositions() {
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        AmbientDevice a = pair("AA:BB:CC:DD:EE:01");
        AmbientDevice b = pair("AA:BB:CC:DD:EE:02");
        AmbientDevice c = pair("AA:BB:CC:DD:EE:03");
        // Deleting the middle sensor moves the later one down, so the positions stay 0 and 1 with
        // no gap, and position 2 gives null rather than throwing.
        adm.deleteAmbientDevice(b);
        assertEquals(2, adm.getAmbientDeviceCount());
        assertSame(a, adm.getAmbientDevice(0));
        assertSame(c, adm.getAmbientDevice(1));
        assertNull(adm.getAmbientDevice(2));
        // the Erase path: a re-paired sensor takes the count after the delete, and goes last
        AmbientDevice again = pair("AA:BB:CC:DD:EE:02");
        assertEquals(2, again.sortIndex);
        assertSame(again, adm.getAmbientDevice(2));
    }

    @Test public void swapExchangesTwoPositions() {
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        AmbientDevice a = pair("AA:BB:CC:DD:EE:01");
        AmbientDevice b = pair("AA:BB:CC:DD:EE:02");
        AmbientDevice c = pair("AA:BB:CC:DD:EE:03");
        // Swapping 2 with 1 moves c up and b down, and the list from getAmbientDevices() shows the
        // same order.
        adm.swapAmbientDeviceIndexForIndex(2, 1);
        assertSame(a, adm.getAmbientDevice(0));
        assertSame(c, adm.getAmbientDevice(1));
        assertSame(b, adm.getAmbientDevice(2));
        assertSame(c, adm.getAmbientDevices().get(1));
    }

    @Test public void lookupByAddressIgnoresCase() {
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        AmbientDevice a = pair("AA:BB:CC:DD:EE:0F");
        // A lowercase address finds the sensor paired in uppercase; an unknown address gives null.
        assertSame(a, adm.getAmbientDevice("aa:bb:cc:dd:ee:0f"));
        assertNull(adm.getAmbientDevice("AA:BB:CC:DD:EE:10"));
    }

    @Test public void readingsPerSensor() {
        AmbientDeviceManager adm = AmbientDeviceManager.get(app);
        String a = "AA:BB:CC:DD:EE:01";
        String b = "AA:BB:CC:DD:EE:02";
        // With no readings logged for an address, the last timestamp is 0.
        assertEquals(0, adm.getLastTimestampForConditionsLog(a));
        // Inserted out of time order, so the ascending order checked below comes from the query,
        // not from the insert order.
        adm.insertCondition(a, 1700000600L, 22.5, 41);
        adm.insertCondition(a, 1700000000L, -5.5, 40);
        adm.insertCondition(a, 1700001200L, 23.0, 42);
        adm.insertCondition(b, 1800000000L, 19.0, 60);
        // values go in as parameters: this address matches no row
        adm.deleteConditionsForAmbientDevice("x' OR '1'='1");

        // Only an exact timestamp matches, and the address match ignores case as the device lookup
        // does. One second off, or another sensor's address, gives false.
        assertTrue(adm.conditionExistsEqual(a, 1700000600L));
        assertTrue(adm.conditionExistsEqual(a.toLowerCase(), 1700000600L));
        assertFalse(adm.conditionExistsEqual(a, 1700000601L));
        assertFalse(adm.conditionExistsEqual(b, 1700000600L));
        // Each address gets its own maximum, so b's later reading does not count for a.
        assertEquals(1700001200L, adm.getLastTimestampForConditionsLog(a));
        assertEquals(1800000000L, adm.getLastTimestampForConditionsLog(b));

        // Rows come back oldest first: 1700000000, 1700000600, 1700001200.
        Cursor cursor = adm.queryConditionsAll(a);
        int time = cursor.getColumnIndexOrThrow("timestamp");
        int temp = cursor.getColumnIndexOrThrow("tempC");
        int humidity = cursor.getColumnIndexOrThrow("humidity");
        long[] expected = {1700000000L, 1700000600L, 1700001200L};
        assertEquals(expected.length, cursor.getCount());
        for (long t : expected) {
            assertTrue(cursor.moveToNext());
            assertEquals(t, cursor.getLong(time));
        }
        // The first row is the -5.5 °C reading, so negative temperatures come back as stored.
        cursor.moveToFirst();
        assertEquals(-5.5, cursor.getDouble(temp), 0);
        assertEquals(40, cursor.getDouble(humidity), 0);
        cursor.close();

        // Deleting one sensor's readings resets its last timestamp to 0 and leaves the other
        // sensor's log as it was.
        adm.deleteConditionsForAmbientDevice(a);
        assertEquals(0, adm.getLastTimestampForConditionsLog(a));
        assertFalse(adm.conditionExistsEqual(a, 1700000600L));
        assertEquals(1800000000L, adm.getLastTimestampForConditionsLog(b));
    }
}
