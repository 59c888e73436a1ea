package com.talmedex.nfc_app.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Turns the system Bluetooth state change into the app's BLUETOOTH_STATUS_CHANGE_ACTION, with the
 * int extra BLUETOOTH_STATUS: 2 on, 0 off, 1 while turning on or off. The screens listen through
 * LocalBroadcastManager and BeaconService through Context.registerReceiver, so it is sent both ways.
 */
public class BluetoothStatusChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        Intent status = new Intent("BLUETOOTH_STATUS_CHANGE_ACTION");
        status.putExtra("BLUETOOTH_STATUS", state == BluetoothAdapter.STATE_ON ? 2 : state == BluetoothAdapter.STATE_OFF ? 0 : 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(status);
        context.sendBroadcast(new Intent(status).setPackage(context.getPackageName()));
    }
}
