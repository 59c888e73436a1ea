/*
 * Handles Firebase token refresh by storing the new token in preferences and announcing the
 * outcome through a local broadcast with the action registrationComplete. On success it sends
 * status 1 with an empty message. On failure it sends status 2 with the exception message and
 * clears the stored token, which makes the push-message service ignore incoming messages.
 */
package com.talmedex.nfc_app.pushnotification;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talmedex.nfc_app.utils.AppLogger;
import com.talmedex.nfc_app.utils.AppPreferences;

public class GlobalMessengerInstanceListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            AppLogger.logDebug("on token refresh");

            AppPreferences.setDummyToken(token);

            broadcastRegistrationResult("registrationComplete", 1, "");
            sendRegistrationToken(token);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("Failed to complete token refresh");

            AppPreferences.setDummyToken("");
            broadcastRegistrationResult("registrationComplete", 2, e.getMessage());
        }
    }

    /**
     * LocalBroadcastManager keeps the broadcast inside the app; receivers read the extras status
     * and error_msg.
     */
    private void broadcastRegistrationResult(String action, int status, String message) {
        Intent registrationComplete = new Intent(action);
        registrationComplete.putExtra("status", status);
        registrationComplete.putExtra("error_msg", message);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToken(String token) {
    }
}
