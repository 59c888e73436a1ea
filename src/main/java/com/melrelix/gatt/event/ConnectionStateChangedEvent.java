/*
 * Immutable record of a connection state change posted by GattManager. The manager does not change
 * its queue or handle map in response, so any reaction is left to subscribers.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;

public class ConnectionStateChangedEvent {

    private final BluetoothGatt mGatt;
    private final int mStatus;
    /**
     * This holds a BluetoothProfile state constant, while status holds the GATT status of the
     * change.
     */
    private final int mNewState;

    public ConnectionStateChangedEvent(BluetoothGatt gatt, int status, int newState) {
        mGatt = gatt;
        mStatus = status;
        mNewState = newState;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getNewState() {
        return mNewState;
    }

    @Override
    public String toString() {
        return "GattConnectionStateChangedEvent{" +
                "mGatt=" + mGatt +
                ", mStatus=" + mStatus +
                ", mNewState=" + mNewState +
                '}';
    }
}
