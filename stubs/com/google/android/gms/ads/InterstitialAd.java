// Stand-in for AdMob's InterstitialAd (Google Mobile Ads): no ad service is reached. A load
// completes on the main thread while the device reports an active network and fails otherwise;
// showing a loaded ad shows nothing and uses it up.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beldeza.standin.DeviceNetwork;

public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** The listener is the one set when the answer arrives, so it may be set after loadAd. */
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = DeviceNetwork.isConnected(mContext);
                Log.i(TAG, mAdUnitId + (mLoaded ? ": loaded" : ": no network"));
                if (mAdListener == null) {
                    return;
                }
                if (mLoaded) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    public void show() {
        Log.i(TAG, mAdUnitId + (mLoaded ? ": shown (nothing to show)" : ": not loaded"));
        mLoaded = false;
    }
}
