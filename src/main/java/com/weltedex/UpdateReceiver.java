/*
 * Receiver that logs each broadcast it gets and calls GcmUtils.registerInBackground with the
 * receiving context.
 */
package com.weltedex;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.beldeza.Utils.GcmUtils;
import com.beldeza.Utils.Logger;

public class UpdateReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("UpdateReceiver");
        GcmUtils.registerInBackground(context);
    }
}
