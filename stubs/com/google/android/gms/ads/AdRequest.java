// Stand-in for AdMob's AdRequest (Google Mobile Ads): a request carries nothing here.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The error code an ad listener gets when the request could not reach the network. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
