package com.garteno.digital_authentication.provider;

import android.content.Context;

/**
 * The package of the app that hosts the library: its provider authority is "<package>.digital_login".
 */
public class AppPackage {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
