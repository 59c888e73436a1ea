package com.talmedex.nfc_app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Turns the system Wi-Fi and connectivity changes into the app's local WIFI_STATUS_CHANGE_ACTION.
 * A GPS punch needs both the GPS and a network, so a location provider change, where the host
 * registers this receiver for it, becomes the local GPS_STATUS_CHANGE_ACTION.
 */
public class WifiStatusChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("WIFI_STATUS_CHANGE_ACTION"));
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GPS_STATUS_CHANGE_ACTION"));
        }
    }
}
