/*
 * Forwards Bluetooth adapter on/off broadcasts to the listener held by the MinewBeaconManager
 * singleton. The new state comes from the default adapter's current isEnabled result, not from the
 * intent's extras, and is reported as BluetoothStatePowerOn or BluetoothStatePowerOff.
 */
package com.melrelix.beaconset;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            MinewBeaconManagerListener listener;
            // Every state-change broadcast for which isEnabled returns false goes to the power-off
            // branch.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                listener = MinewBeaconManager.getInstance(context).getMinewBeaconManagerListener();
                // With no listener registered, the broadcast is dropped and nothing is kept for a
                // listener set later.
                if (listener == null) {
                    return;
                }
                listener.onUpdateBluetoothState(BluetoothState.BluetoothStatePowerOn);
            } else {
                listener = MinewBeaconManager.getInstance(context).getMinewBeaconManagerListener();
                if (listener == null) {
                    return;
                }
                listener.onUpdateBluetoothState(BluetoothState.BluetoothStatePowerOff);
            }
        }
    }
}
