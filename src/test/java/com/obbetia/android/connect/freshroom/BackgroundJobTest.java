/*
 * Checks that the master settings screen tells a short pause from a trip to the background. After
 * a 500 ms pause the resume starts nothing. After a pause over 2 s, the resume starts the device
 * list with FLAG_ACTIVITY_CLEAR_TOP, which closes the screens above a running list.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BackgroundJobTest extends JobTestBase {

    @Test
    public void settingsScreenBackFromBackgroundGoesToList() {
        store("00:11:22:33:44:55", 0x1A2B, 21.5, 40);
        service.updateArrayList(); // as the list does on its resume
        Intent intent = new Intent(app, SensorMasterSettingsActivity.class).putExtra(DeviceListActivity.EXTRAS_DEVICE_ADDRESS, "00:11:22:33:44:55");
        ActivityController<SensorMasterSettingsActivity> c = Robolectric.buildActivity(SensorMasterSettingsActivity.class, intent).setup();

        // a short pause, as when another screen of the app comes to the front, stays in the app
        c.pause();
        idleFor(500);
        c.resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // a pause with no screen coming back within 2 s is the background
        c.pause();
        // 3 s is over the 2 s window, so this resume counts as coming back from the background.
        idleFor(3000);
        c.resume();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
