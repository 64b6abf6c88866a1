// Stand-in for Millennial Media's MMInterstitial: no ad service is reached. A fetch completes on
// the main thread while the device reports an active network, making an ad available, and fails
// otherwise; displaying an available ad shows nothing and uses it up.
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beldeza.standin.DeviceNetwork;

public class MMInterstitial implements MMAd {

    private static final String TAG = "MMInterstitial";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mApid;
    private RequestListener mListener;
    private boolean mAdAvailable;

    public MMInterstitial(Context context) {
        mContext = context;
    }

    public void setMMRequest(MMRequest request) {
        // A request carries nothing here, so there is nothing to keep.
    }

    public void setApid(String apid) {
        mApid = apid;
    }

    public void setListener(RequestListener listener) {
        mListener = listener;
    }

    public void fetch() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdAvailable = DeviceNetwork.isConnected(mContext);
                Log.i(TAG, mApid + (mAdAvailable ? ": ad available" : ": no network"));
                if (mListener == null) {
                    return;
                }
                if (mAdAvailable) {
                    mListener.requestCompleted(MMInterstitial.this);
                } else {
                    mListener.requestFailed(MMInterstitial.this, new MMException("no active network"));
                }
            }
        });
    }

    public boolean isAdAvailable() {
        return mAdAvailable;
    }

    /** Returns whether an ad was there to display. */
    public boolean display() {
        boolean shown = mAdAvailable;
        mAdAvailable = false;
        Log.i(TAG, mApid + (shown ? ": displayed (nothing to show)" : ": no ad to display"));
        return shown;
    }
}
