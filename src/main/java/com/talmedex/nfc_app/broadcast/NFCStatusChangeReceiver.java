/*
 * Forwards only the fact that the NFC adapter state changed. The new-state extra is not copied, so
 * a receiver of the local broadcast learns only that the state changed, not what it now is.
 */
package com.talmedex.nfc_app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Turns the system NFC adapter state change into the app's local NFC_STATUS_CHANGE_ACTION.
 */
public class NFCStatusChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions that reach this receiver are ignored.
        if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("NFC_STATUS_CHANGE_ACTION"));
        }
    }
}
