package com.talmedex.nfc_app;

import android.app.Application;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.talmedex.nfc_app.utils.AppPreferences;

public class PunchTimeApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
    }

    /**
     * Marker of a GPS place on the admin maps.
     */
    public static BitmapDescriptor getGpsMarkerIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.gps_on);
    }
}
