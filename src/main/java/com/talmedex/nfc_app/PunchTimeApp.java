package com.talmedex.nfc_app;

import android.app.Application;

import com.talmedex.nfc_app.utils.AppPreferences;

public class PunchTimeApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
    }
}
