// Shared by the stand-ins in stubs/ for the ad, sign-in and push services: tells whether the
// device reports an active, connected network, the one thing those services need from it here.
package com.beldeza.standin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class DeviceNetwork {

    private DeviceNetwork() {
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
