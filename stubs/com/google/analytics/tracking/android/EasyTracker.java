// Stand-in for Google Analytics' EasyTracker (v2): logs the activity starts, events and timings
// on the device (logcat tag "EasyTracker") and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static final EasyTracker INSTANCE = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    /** The tracker is the same object: it logs the events it is given. */
    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        Log.i(TAG, "context: " + context.getClass().getSimpleName());
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activity start: " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activity stop: " + activity.getClass().getSimpleName());
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        Log.i(TAG, "timing: " + category + " " + intervalInMilliseconds + " ms / " + name + " / " + label);
    }
}
