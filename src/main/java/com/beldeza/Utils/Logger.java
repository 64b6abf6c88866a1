/*
 * Sends messages of several types to Log.d under the tag "AMEM", but only when DEBAG is true.
 * DEBAG starts false and nothing here changes it, so as written every call logs nothing. Argument
 * expressions are still evaluated by the caller.
 */
package com.beldeza.Utils;

import android.util.Log;

import java.io.File;
import java.net.URL;

public class Logger {

    private static String TAG = "AMEM";
    private static boolean DEBAG = false;

    public static void i(String message) {
        if (DEBAG) Log.d(TAG, message);
    }

    public static void i(double message) {
        if (DEBAG) Log.d(TAG, String.valueOf(message));
    }

    public static void i(int i) {
        if (DEBAG) Log.d(TAG, String.valueOf(i));
    }

    public static void i(boolean i) {
        if (DEBAG) Log.d(TAG, String.valueOf(i));
    }

    public static void i(URL message) {
        if (DEBAG) Log.d(TAG, message.toString());
    }

    public static void i(Throwable message) {
        if (DEBAG) Log.d(TAG, message.toString());
    }

    public static void i(File file) {
        if (DEBAG) Log.d(TAG, file.getPath());
    }
}
