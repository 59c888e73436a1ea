/*
 * An immutable value object that bundles the GATT handle, the RSSI reading and the status code so
 * they travel as one object; every getter returns the constructor argument unchanged, and nothing
 * is checked.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;

/**
 * Carries the handle, RSSI and status from onReadRemoteRssi.
 */
public class ReadRemoteRssiEvent {

    private final BluetoothGatt mGatt;
    private final int mRssi;
    private final int mStatus;

    public ReadRemoteRssiEvent(BluetoothGatt gatt, int rssi, int status) {
        mGatt = gatt;
        mRssi = rssi;
        mStatus = status;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getStatus() {
        return mStatus;
    }
}
