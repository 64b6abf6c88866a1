package com.beldeza.Utils;

import android.content.Context;
import android.os.AsyncTask;

import com.beldeza.AmemApp;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltedex.Main2Activity;

import java.io.IOException;

/**
 * Registers the device for push messages. The id is kept in AmemApp.regid and in the preferences
 * file named after Main2Activity, where EngineService reads it.
 */
public class GcmUtils {

    /**
     * The push project's sender id.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Registers off the main thread. Without a push service (no network) nothing is stored and
     * the earlier id stays.
     */
    public static void registerInBackground(Context context) {
        // The receiver's context is only valid during onReceive, so the task keeps the app's.
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String regid = GoogleCloudMessaging.getInstance(appContext).register(SENDER_ID);
                    AmemApp.regid = regid;
                    appContext.getSharedPreferences(Main2Activity.class.getSimpleName(), Context.MODE_PRIVATE)
                            .edit().putString(PROPERTY_REG_ID, regid).commit();
                    Logger.i("GCM registered: " + regid);
                } catch (IOException e) {
                    Logger.i(e);
                }
                return null;
            }
        }.execute();
    }
}
