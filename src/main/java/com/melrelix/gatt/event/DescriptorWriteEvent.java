/*
 * Immutable record of one finished descriptor write. GattManager posts it to the default EventBus
 * and then drops the finished head of its operation queue.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorWriteEvent {

    private final BluetoothGatt mGatt;
    private final BluetoothGattDescriptor mDescriptor;
    /**
     * This is the raw status from the callback, and a failed write is reported the same way.
     */
    private final int mStatus;

    public DescriptorWriteEvent(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mGatt = gatt;
        mDescriptor = descriptor;
        mStatus = status;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return mDescriptor;
    }

    public int getStatus() {
        return mStatus;
    }
}
