/*
 * Static wrapper that forwards activity lifecycle calls and events to Google Analytics EasyTracker
 * and Flurry.
 */
package com.weltedex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

public class AnalyticsHelper {

    public static void setContext(Context c){
        EasyTracker.getInstance().setContext(c);
    }

    /**
     * The Activity overload reports to both trackers, while the Context overloads below reach
     * Flurry only. Java chooses between them by the argument's declared type.
     */
    public static void onActivityStart(Activity context){
        EasyTracker.getInstance().activityStart(context);
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }

    public static void onActivityStop(Activity context) {
        EasyTracker.getInstance().activityStop(context);
        FlurryAgent.onEndSession(context);
    }

    public static void onActivityStart(Context context) {
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }

    public static void onActivityStop(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void event(String event, Map<String, String> params) {
        // With null params the event is logged by name alone; either way the name is also written
        // to logcat.
        if (params != null){
            FlurryAgent.logEvent(event, params);
        } else {
            FlurryAgent.logEvent(event);
        }
        Log.i("AnalyticsHelper", event);
    }

    public static void setUserId(String id){
        FlurryAgent.setUserId(id);
    }

}
