// Stand-in for AdMob's AdListener (Google Mobile Ads): told whether an ad request loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
