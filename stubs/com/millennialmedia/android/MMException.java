// Stand-in for Millennial Media's MMException: why an ad request failed.
package com.millennialmedia.android;

public class MMException extends Exception {

    public MMException(String message) {
        super(message);
    }
}
