/*
 * Taps each drawer entry on the device list and checks the intent it starts. These are the FAQ
 * link as a view intent, the imprint and reference screens (whose close buttons finish them) and
 * the tutorial. The entry at position 4 is checked with only a browser able to handle the store's
 * web page, so that web address is what gets opened.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class DrawerJobTest extends JobTestBase {

    @Test
    public void drawerItemsOpenTheirScreens() {
        DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        ListView drawer = a.findViewById(R.id.activity_device_list_drawer_listView);
        // Six entries; the test taps positions 0 to 4.
        assertEquals(6, drawer.getCount());

        // The view argument is null; only the position and id are passed.
        drawer.performItemClick(null, 0, 0);
        Intent faq = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(a.getString(R.string.faq_link), faq.getDataString());

        drawer.performItemClick(null, 1, 1);
        Intent imprint = sa.getNextStartedActivity();
        assertEquals(MenuImprintActivity.class.getName(), imprint.getComponent().getClassName());
        // The screen is built from the intent the drawer started, so its close button is tested on
        // the screen the drawer would open.
        MenuImprintActivity legal = Robolectric.buildActivity(MenuImprintActivity.class, imprint).setup().get();
        legal.findViewById(R.id.activity_menu_imprint_close_button).performClick();
        assertTrue(legal.isFinishing());
        drawer.performItemClick(null, 2, 2);
        Intent reference = sa.getNextStartedActivity();
        assertEquals(MenuReferenceActivity.class.getName(), reference.getComponent().getClassName());
        MenuReferenceActivity ref = Robolectric.buildActivity(MenuReferenceActivity.class, reference).setup().get();
        ref.findViewById(R.id.activity_menu_reference_close_button).performClick();
        assertTrue(ref.isFinishing());
        drawer.performItemClick(null, 3, 3);
        assertEquals(MenuTutorialActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

        // no store app here, only a browser: the store's web page is opened instead
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + a.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that no activity resolves throws, so only
        // the registered web intent can start.
        shadowOf(app).checkActivities(true);
        drawer.performItemClick(null, 4, 4);
        // Compared by data only, since the URI is what the registration fixes.
        assertEquals(web.getData(), sa.getNextStartedActivity().getData());
    }
}
