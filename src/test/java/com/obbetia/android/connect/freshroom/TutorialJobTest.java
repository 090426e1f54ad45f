/*
 * Walks MenuTutorialActivity's eight pages with its arrow buttons. After each move it checks that
 * the indicator shows drawable page_N for the current page N, and that each button is shown only
 * where it can act. It ends by checking that OK on the last page finishes the activity.
 */
package com.obbetia.android.connect.freshroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TutorialJobTest extends JobTestBase {

    private static int page(MenuTutorialActivity a, ViewPager pager) {
        ImageView indicator = a.findViewById(R.id.activity_menu_tutorial_nav_pageControl);
        int drawn = shadowOf(indicator.getDrawable()).getCreatedFromResId();
        assertEquals(a.getResources().getIdentifier("page_" + pager.getCurrentItem(), "drawable", a.getPackageName()), drawn);
        return pager.getCurrentItem();
    }

    @Test
    public void pagesLeftRightAndOk() {
        MenuTutorialActivity a = Robolectric.buildActivity(MenuTutorialActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.activity_menu_tutorial_viewPager);
        View left = a.findViewById(R.id.activity_menu_tutorial_nav_button_left);
        View right = a.findViewById(R.id.activity_menu_tutorial_nav_button_right);
        View ok = a.findViewById(R.id.activity_menu_tutorial_nav_button_ok);
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(0, page(a, pager));
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, ok.getVisibility());

        // Seven clicks from page 0 reach page 7, the last of getCount() = 8.
        for (int i = 1; i <= 7; i++) {
            right.performClick();
            idle();
            assertEquals(i, page(a, pager));
        }
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, ok.getVisibility());

        left.performClick();
        idle();
        assertEquals(6, page(a, pager));
        assertEquals(View.VISIBLE, right.getVisibility());

        // The left click left page 6 showing, so this jumps back to the last page before OK is
        // pressed.
        pager.setCurrentItem(7);
        ok.performClick();
        assertTrue(a.isFinishing());
    }
}
