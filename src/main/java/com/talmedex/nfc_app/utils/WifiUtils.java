package com.talmedex.nfc_app.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.service.client.model.WifiModel;

/**
 * The connected access point, and lookups in a list of registered ones.
 */
public class WifiUtils {

    /**
     * The BSSID of the access point the device is connected to, or null.
     */
    public static String getBssid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID();
    }

    /**
     * The SSID of the connection, without the quotes WifiInfo puts around it, as scan results give it.
     */
    public static String getSsid(Context context, WifiInfo wifiInfo) {
        String ssid = wifiInfo.getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The entry with that MAC (letters in any case), or null.
     */
    public static WifiModel findWifiByMac(ListWifiModel wifis, String mac) {
        for (WifiModel wifi : wifis.getList()) {
            if (mac != null && mac.equalsIgnoreCase(wifi.getWifiMac())) {
                return wifi;
            }
        }
        return null;
    }
}
