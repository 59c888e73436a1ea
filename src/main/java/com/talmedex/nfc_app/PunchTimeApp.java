/*
 * Sets up app-wide state when the process starts and adds one lifecycle hook for every activity
 * that applies the session lock. The hook stamps the time on each pause and checks it on each
 * resume.
 */
package com.talmedex.nfc_app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.talmedex.nfc_app.settings.SessionManager;
import com.talmedex.nfc_app.ui.login.LoginActivity;
import com.talmedex.nfc_app.utils.AppPreferences;

public class PunchTimeApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity callback, so every screen finds the preferences ready.
        AppPreferences.init(this);
        // The auto-lock: each screen that leaves stamps the time, each that comes back checks it;
        // a lock opens the fingerprint login.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                // Every pause stamps the time, the login screen's own pause included.
                SessionManager.getInstance(activity).recordBackgroundTime();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The login screen is left out, or resuming it would launch it again and again.
                if (!(activity instanceof LoginActivity) && SessionManager.getInstance(activity).needsAuthentication()) {
                    LoginActivity.startAfterLogout(activity);
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * Marker of a GPS place on the admin maps.
     */
    public static BitmapDescriptor getGpsMarkerIcon() {
        // Builds a new descriptor from the gps_on drawable on each call.
        return BitmapDescriptorFactory.fromResource(R.drawable.gps_on);
    }
}
