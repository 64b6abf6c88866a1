// Stand-in for Google Cloud Messaging: no push server is reached. Registering needs an active
// network and returns an id made on the device, kept for each set of sender ids in the
// preferences "gcm", so that it stays the same across calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.beldeza.standin.DeviceNetwork;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    /** The id lives in the preferences, so each call may hand out a new instance. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (!DeviceNetwork.isConnected(mContext)) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        SharedPreferences prefs = mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        String key = "id:" + TextUtils.join(",", senderIds);
        synchronized (GoogleCloudMessaging.class) {
            String id = prefs.getString(key, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(key, id).commit();
            }
            return id;
        }
    }
}
