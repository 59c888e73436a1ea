/*
 * Reports whether any network known to the system is in the CONNECTED state. From Lollipop on it
 * walks the Network objects; before that it walks the older NetworkInfo array.
 */
package com.talmedex.nfc_app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkHelper {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Returns on the first connected network, so a disconnected Wi-Fi alongside a
            // connected mobile network still gives true.
            for (Network sNetwork : connectivityManager.getAllNetworks()) {
                if (connectivityManager.getNetworkInfo(sNetwork).getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            if (connectivityManager != null) {
                NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no network is connected, including when the list is empty.
        return false;
    }

}
