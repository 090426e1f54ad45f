/*
 * Stores one sensor, syncs it with temperature or humidity limits, then pushes current readings
 * and checks which of them leave a notification. Notifications are tagged by the address plus
 * "-temp" or "-humidity", with id 0. push() cancels what it finds, so each call sees only what its
 * own reading posted, and null means nothing was posted. The tests expect one notification when a
 * reading first leaves the range, none while it stays out or comes back, and another when it
 * leaves again.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;
import com.obbetia.android.connect.freshroom.stubs.FakeSensor;

import org.junit.Before;
import org.junit.Test;

/** A current reading outside enabled limits posts one notification per excursion. */
public class AlertsJobTest extends JobTestBase {

    private static final String ADDR = "C4:7F:51:00:00:14";
    private FakeSensor s;
    private AmbientDevice d;
    private NotificationManager nm;

    @Before
    public void sensor() {
        s = new FakeSensor(app, ADDR, 0x14);
        d = store(s);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void sync() {
        service.connectAllDevices();
        idleFor(30000);
    }

    /** Pushes a reading and returns the notification it left under tag, then clears it. */
    private Notification push(double tempC, int humidity, String tag) {
        assertTrue(s.pushCurrent(tempC, humidity));
        idle();
        // The notification is read before it is cancelled, so the next push starts from an empty
        // slot and a non-null result can only be a new post.
        Notification n = shadowOf(nm).getNotification(ADDR + tag, 0);
        nm.cancel(ADDR + tag, 0);
        return n;
    }

    @Test
    public void temperatureOncePerExcursionWithinMargin() {
        d.alertEnabled = true;
        // Limits sit half a hundredth inside round numbers. 25.0 is 0.005 above 24.995, within the
        // 0.01 margin, so nothing is posted; 25.1 is 0.105 above, so a notification is posted.
        d.alertLowTempValue = 10.005;
        d.alertHighTempValue = 24.995;
        sync();
        // The sync on its own posts nothing.
        assertEquals(0, shadowOf(nm).size());

        assertNull(push(25.0, 45, "-temp")); // within 0.01 of the limit
        Notification n = push(25.1, 45, "-temp");
        assertNotNull(n);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("25.1"));
        assertNull(push(26.0, 45, "-temp")); // still outside
        // Back inside at 22.0. Then 10.0 is 0.005 below 10.005, inside the margin, so nothing is
        // posted; 9.9 starts a new excursion below the range.
        assertNull(push(22.0, 45, "-temp"));
        assertNull(push(10.0, 45, "-temp"));
        assertNotNull(push(9.9, 45, "-temp")); // out again, below
        assertNull(push(9.9, 20, "-humidity")); // humidity alerts off
    }

    @Test
    public void humidityComparedStrictly() {
        d.alertEnabledHumidity = true;
        d.alertLowHumidityValue = 30;
        d.alertHighHumidityValue = 60;
        sync();

        // Humidity gets no margin. 60 equals the high limit and stays silent, while 61 posts; at
        // the low end 30 is silent and 29 posts.
        assertNull(push(40.0, 60, "-humidity"));
        assertNotNull(push(40.0, 61, "-humidity"));
        assertNull(push(40.0, 30, "-humidity"));
        assertNotNull(push(40.0, 29, "-humidity"));
        assertNull(shadowOf(nm).getNotification(ADDR + "-temp", 0)); // temperature alerts off
    }
}
