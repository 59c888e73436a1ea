/*
 * Handles incoming Firebase push messages by refreshing the locally stored beacon list from the
 * server, and provides helpers that register the app's two notification channels. A message is
 * ignored unless a token is stored in preferences; the token-refresh service sets that token or
 * clears it. Each accepted message copies its data map into a Bundle, which is used only for the
 * debug log, then calls loadBeacons. loadBeacons queues a Volley request on the shared
 * RequestManager queue and, when a list comes back, replaces the stored beacons through
 * PunchHistoryDao.
 */
package com.talmedex.nfc_app.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.service.client.beacon_new_api.BeaconListResponse;
import com.talmedex.nfc_app.service.client.beacon_new_api.GetListBeaconRequest;
import com.talmedex.nfc_app.utils.AppLogger;
import com.talmedex.nfc_app.utils.NetworkUtils;
import com.talmedex.nfc_app.utils.AppPreferences;

import java.util.List;
import java.util.Map;

public class GlobalMessengerFCMListenerService extends FirebaseMessagingService {

    private static final Object lock = new Object();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;

        // The token-refresh service writes an empty string when refresh fails, and
        // TextUtils.isEmpty treats null the same way, so in either case the message is dropped
        // without syncing.
        if (TextUtils.isEmpty(AppPreferences.getDummyToken())) {
            return;
        }

        // Check if message contains a data payload.
        Bundle dataBundle = new Bundle();
        Map<String, String> remoteBundle = remoteMessage.getData();
        // The sync runs for any message whose data map is non-null, whatever keys it holds; the
        // payload does not change what loadBeacons fetches.
        if (remoteBundle != null) {
            for (String key : remoteBundle.keySet()) {
                String value = remoteBundle.get(key);
                dataBundle.putString(key, value);
            }

            // sync the beacon list into the local database
            loadBeacons();

            AppLogger.logDebug("From: " + remoteMessage.getFrom()
                    + "    Message:" + dataBundle);
        }
    }

    /**
     * On API 26 and above this registers the channel TIME_PUNCH_GROUPWARE with a badge; older
     * versions have no channels, so nothing happens there.
     */
    public static void createGroupwareChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "TIME_PUNCH_GROUPWARE";
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setShowBadge(true);
            mChannel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Differs from createGroupwareChannel only in the channel id and in turning badges off.
     */
    public static void createAutoGroupwareChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "TIME_PUNCH_AUTO_GROUPWARE";
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel autoChannel = new NotificationChannel(id, name, importance);
            autoChannel.setShowBadge(false);
            autoChannel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(autoChannel);
            }
        }
    }

    /**
     * With no network the request is skipped, so a message received offline leaves the stored
     * beacons unchanged.
     */
    public void loadBeacons() {
        if (!NetworkUtils.isNetworkAvailable(this))
            return;

        GetListBeaconRequest getListBeaconRequest = new GetListBeaconRequest(this , new Response.Listener<BeaconListResponse>() {
            @Override
            public void onResponse(BeaconListResponse response) {
                // A null response, such as an empty body that Gson parses to null, leaves the
                // database untouched. A null list does the same. A non-null empty list still runs
                // the delete and then adds nothing.
                List<BeaconModel> beaconList = response != null ? response.getListBeacon() : null;
                if (beaconList != null) {

                    // Deleting before inserting makes the server list replace the stored one, so
                    // repeated messages do not pile up duplicate rows.
                    PunchHistoryDao.getInstance().deleteAllBeacon(GlobalMessengerFCMListenerService.this);
                    PunchHistoryDao.getInstance().addBeaconRegHistoryList(GlobalMessengerFCMListenerService.this,beaconList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and the stored beacon list stays as it was.
                Log.d("HomeActivity", "getListBeaconRequest onErrorResponse");
            }
        });

        RequestManager.getInstance(this).addToRequestQueue(getListBeaconRequest);
    }
}
