package com.talmedex.nfc_app.utils;

import android.content.Context;

/**
 * NetworkHelper under the names its callers use: each tells whether a network is connected.
 */
public class NetworkUtils extends NetworkHelper {

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean hasInternet(Context context) {
        return isNetworkConnected(context);
    }
}
