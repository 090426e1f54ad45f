/*
 * Checks the first start, with no stored sensors and the tutorial not yet seen. The list screen
 * must have an action bar, show the version text and an empty list with its empty view visible,
 * and start MenuTutorialActivity. Pausing and resuming starts nothing more, so the tutorial is
 * shown only once.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.android.connect.freshroom.stubs.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void host() {
        // Unlike JobTestBase, this writes no tutorial preference, so the tutorial is expected to
        // start.
        AppHost.start();
    }

    @Test
    public void startShowsListAndTutorialOnlyOnce() {
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceListActivity a = c.get();
        assertNotNull(a.getSupportActionBar());
        assertEquals("1.1.1_21", ((TextView) a.findViewById(R.id.activity_device_list_version)).getText().toString());
        ListView list = a.findViewById(R.id.activity_device_list_listView);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_device_list_emptyView).getVisibility());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuTutorialActivity.class.getName(), next.getComponent().getClassName());

        c.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
