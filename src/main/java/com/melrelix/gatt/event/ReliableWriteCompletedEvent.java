/*
 * Immutable record of a finished reliable-write transaction. GattManager posts it to the default
 * EventBus without advancing its operation queue.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;

public class ReliableWriteCompletedEvent {

    private final BluetoothGatt mGatt;
    private final int mStatus;

    public ReliableWriteCompletedEvent(BluetoothGatt gatt, int status) {
        mGatt = gatt;
        mStatus = status;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public int getStatus() {
        return mStatus;
    }
}
