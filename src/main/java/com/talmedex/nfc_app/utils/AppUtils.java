package com.talmedex.nfc_app.utils;

import android.content.Context;

import com.talmedex.nfc_app.settings.AppSession;

/**
 * Steps the app takes around the login.
 */
public class AppUtils {

    /**
     * Drops the session of any earlier login before a new one is tried, so that the requests of
     * a login that fails are not sent in an old account's name.
     */
    public static void prepareForLogin(Context context) {
        AppSession.AppConfig.getInstance().clear();
    }
}
