/*
 * Writes Android log messages at verbose, error or debug level under one fixed app tag.
 */
package com.talmedex.nfc_app.utils;

import android.util.Log;

public class AppLogger {

    private static final String TAG = "PUNCH_APP_LOG";

    public static void logVerbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void logVerboseTagged(String tag, String msg) {
        // The extra tag is joined after a space, so the tag "NFC" logs as "PUNCH_APP_LOG NFC".
        Log.v(TAG + " " + tag, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

}
