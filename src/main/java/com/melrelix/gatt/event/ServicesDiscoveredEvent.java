/*
 * Immutable record of a service discovery result posted by GattManager. The manager's read and
 * write methods look services up on the handle, so before discovery they find none and return
 * without queuing anything.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;

public class ServicesDiscoveredEvent {

    private final BluetoothGatt mGatt;
    private final int mStatus;

    public ServicesDiscoveredEvent(BluetoothGatt gatt, int status) {
        mGatt = gatt;
        mStatus = status;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public int getStatus() {
        return mStatus;
    }


    @Override
    public String toString() {
        return "ServiceDiscoveredEvent{" +
                "mStatus=" + mStatus +
                ", mGatt=" + mGatt +
                '}';
    }
}
