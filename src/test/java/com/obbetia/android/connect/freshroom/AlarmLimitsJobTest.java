/*
 * Robolectric tests of AlarmSettingsActivity for a stored sensor's temperature and humidity alarm
 * limits. Each test opens the screen with an intent naming the sensor and the alert type, drives
 * its list rows and number pickers, and checks the AmbientDevice fields after Back. They cover the
 * defaults shown for unset limits, the index mapping for each unit, the high limit held above the
 * low, and that only Back writes, and only when something changed.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.obbetia.android.connect.freshroom.ambientDevice.AmbientDevice;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlarmLimitsJobTest extends JobTestBase {

    private static final String ADDRESS = "00:00:00:00:00:01";

    private AlarmSettingsActivity open(String type) {
        Intent intent = new Intent(app, AlarmSettingsActivity.class)
                .putExtra(AlarmSettingsActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS)
                .putExtra(AlarmSettingsActivity.EXTRAS_ALERT_TYPE, type);
        // setup() runs create, start and resume, so the list and its rows exist before the test
        // touches them.
        return Robolectric.buildActivity(AlarmSettingsActivity.class, intent).setup().get();
    }

    private static View row(AlarmSettingsActivity a, int position) {
        ListView list = a.findViewById(R.id.activity_alarm_settings_listView);
        // The adapter builds a fresh row view instead of returning the one on screen; that is
        // enough to read and set a picker, but not for touch events.
        return list.getAdapter().getView(position, null, list);
    }

    private static NumberPicker picker(AlarmSettingsActivity a, int position) {
        return row(a, position).findViewById(R.id.list_item_picker_picker);
    }

    /** Turns the wheel to index and lets it come to rest, as a user's scroll does. */
    private static void scroll(NumberPicker picker, int index) throws Exception {
        // onScrollStateChange is private in NumberPicker, so reflection is needed to send the
        // scroll states around setValue.
        Method state = NumberPicker.class.getDeclaredMethod("onScrollStateChange", int.class);
        state.setAccessible(true);
        state.invoke(picker, NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        picker.setValue(index);
        state.invoke(picker, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void back(AlarmSettingsActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void celsiusDefaultsHighAboveLowSavedOnBack() throws Exception {
        AmbientDevice d = store(ADDRESS, 1, 21.0, 40);
        AlarmSettingsActivity a = open("temperature");
        assertSyncReceiversNotExported();
        ListView list = a.findViewById(R.id.activity_alarm_settings_listView);
        // With the switch off only two rows exist; turning it on adds four, with the high picker
        // at position 3 and the low at 5.
        assertEquals(2, list.getAdapter().getCount());

        ((Switch) row(a, 1).findViewById(R.id.list_item_switch_switch)).performClick();
        assertEquals(6, list.getAdapter().getCount());
        // unset limits start at 20.0 and 16.0 °C; index = 700 - tenths
        assertEquals(500, picker(a, 3).getValue());
        assertEquals(540, picker(a, 5).getValue());

        // The high limit asked for 15.0 °C, below the low of 16.0, comes back as 16.1, one tenth
        // above the low, which is index 539.
        scroll(picker(a, 3), 700 - 150); // 15.0 is below the low limit
        assertEquals(700 - 161, picker(a, 3).getValue());
        // The low limit asked for 20.0 is then held one tenth below the new high of 16.1, at 16.0.
        scroll(picker(a, 5), 700 - 200); // 20.0 is above the high limit
        assertEquals(700 - 160, picker(a, 5).getValue());

        // only Back leaves and saves, not a volume key
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(a.isFinishing());
        // The switch click alone has not written alertEnabled to the sensor.
        assertFalse(d.alertEnabled);

        back(a);
        assertTrue(a.isFinishing());
        assertTrue(d.alertEnabled);
        assertEquals(16.1, d.alertHighTempValue, 1e-9);
        assertEquals(16.0, d.alertLowTempValue, 1e-9);
    }

    @Test
    public void fahrenheitRoundTripAndUnchangedNotSaved() throws Exception {
        AmbientDevice d = store(ADDRESS, 1, 21.0, 40);
        d.tempUnitsC = false;
        d.alertEnabled = true;
        d.alertHighTempValue = 22.5;
        d.alertLowTempValue = 73; // unset

        AlarmSettingsActivity a = open("temperature");
        // Fahrenheit indices run as 1580 minus tenths of a degree; the stored 22.5 °C is 72.5 °F,
        // so index 855.
        assertEquals(1580 - 725, picker(a, 3).getValue()); // 72.5 °F
        assertEquals(1580 - 608, picker(a, 5).getValue()); // default 60.8 °F
        back(a);
        assertEquals(73, d.alertLowTempValue, 0); // nothing changed, nothing written

        a = open("temperature");
        // 77.0 °F is 25.0 °C; the low limit, which was only showing its default, is then written
        // as 16.0 °C.
        scroll(picker(a, 3), 1580 - 770); // 77.0 °F
        back(a);
        assertEquals(25.0, d.alertHighTempValue, 1e-9);
        assertEquals(16.0, d.alertLowTempValue, 1e-9);
    }

    @Test
    public void aTapOnTheNumberBelowIsSavedOnBack() {
        AmbientDevice d = store(ADDRESS, 1, 21.0, 40);
        d.tempUnitsC = false;
        d.alertEnabled = true;
        d.alertHighTempValue = 22.5; // 72.5 °F
        AlarmSettingsActivity a = open("temperature");
        idle();
        ListView list = a.findViewById(R.id.activity_alarm_settings_listView);
        // A laid-out child of the list is needed here because touch events go to the view on
        // screen; its child index is the position minus the first visible position.
        NumberPicker max = list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.list_item_picker_picker);

        long down = SystemClock.uptimeMillis();
        // A tap below the selected value moves the wheel one step to the next higher index, which
        // here is one tenth of a degree lower.
        float y = max.getHeight() * 5 / 6f; // the number below the selected one
        max.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, max.getWidth() / 2f, y, 0));
        max.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, max.getWidth() / 2f, y, 0));
        // Sixty 16 ms frames, about one second, let the picker's settle animation run to its end.
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            max.computeScroll();
        }
        assertEquals(1580 - 724, max.getValue()); // 72.4 °F

        back(a);
        assertEquals(AlarmSettingsActivity.convertFtoC(72.4), d.alertHighTempValue, 1e-9);
    }

    @Test
    public void humidityDefaultsAndLowBelowHigh() throws Exception {
        AmbientDevice d = store(ADDRESS, 1, 21.0, 40);
        AlarmSettingsActivity a = open("humidity");
        ((Switch) row(a, 1).findViewById(R.id.list_item_switch_switch)).performClick();
        // Humidity indices run as 99 minus the percent, with unset limits shown as 60 for the high
        // and 40 for the low.
        assertEquals(99 - 60, picker(a, 3).getValue());
        assertEquals(99 - 40, picker(a, 5).getValue());
        // A low of 70 is held one below the high of 60, so 59 is saved.
        scroll(picker(a, 5), 99 - 70);
        back(a);
        assertTrue(d.alertEnabledHumidity);
        assertEquals(60, d.alertHighHumidityValue, 0);
        assertEquals(59, d.alertLowHumidityValue, 0);
    }
}
