/*
 * Callback type for an HttpResponse, and its method here does nothing.
 */
package com.beldeza.Utils;

import org.apache.http.HttpResponse;

public class ResponseListener {

    public void onResponseReceived(HttpResponse result) {

    }
}
