/*
 * Tracks whether the app went to the background with a timer on a main-thread Handler, which every
 * screen pause starts and every resume cancels.
 */
package com.obbetia.android.connect.freshroom.utilities;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's Application. wasInBackground turns true when no screen has come to the front within
 * BACKGROUND_DELAY_MS after one paused, and false again when a screen resumes.
 */
public class MyApplication extends Application {

    private static final long BACKGROUND_DELAY_MS = 2000;

    public boolean wasInBackground;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mBackgroundCheck = new Runnable() {
        @Override
        public void run() {
            wasInBackground = true;
        }
    };

    public void activityPaused() {
        // Example: a pause at 0 ms followed by the next screen's resume at 300 ms removes the
        // callback, so the flag stays false; with no resume it turns true at 2000 ms.
        mHandler.postDelayed(mBackgroundCheck, BACKGROUND_DELAY_MS);
    }

    public void activityResumed() {
        // removeCallbacks drops every pending copy, so one resume cancels several pauses in a row.
        mHandler.removeCallbacks(mBackgroundCheck);
        wasInBackground = false;
    }
}
