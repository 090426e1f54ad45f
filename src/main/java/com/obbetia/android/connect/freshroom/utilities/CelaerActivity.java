/*
 * Hooks every screen's pause and resume into MyApplication, each call made after the framework's
 * own handling.
 */
package com.obbetia.android.connect.freshroom.utilities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen. It tells MyApplication when a screen leaves and when one comes back, so
 * the screens can tell a return from the background. A subclass reads
 * MyApplication.wasInBackground in its onResume before calling super.onResume(), which clears it.
 */
public class CelaerActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).activityResumed();
    }

    @Override
    protected void onPause() {
        // A move between two screens resumes the next one within the delay, cancelling the flag
        // change that this pause schedules.
        super.onPause();
        ((MyApplication) getApplication()).activityPaused();
    }
}
