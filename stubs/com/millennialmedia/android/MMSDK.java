// Stand-in for the Millennial Media SDK entry point: there is no ad service to set up.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public final class MMSDK {

    private MMSDK() {
    }

    public static void initialize(Context context) {
        Log.i("MMSDK", "initialized for " + context.getPackageName());
    }
}
