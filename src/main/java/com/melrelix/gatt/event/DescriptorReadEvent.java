/*
 * Immutable record of one finished descriptor read. GattManager's callback posts it to the default
 * EventBus before the manager starts its next queued operation.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorReadEvent {

    private final BluetoothGatt mGatt;
    private final BluetoothGattDescriptor mDescriptor;
    /**
     * This is the raw status, passed through for failures as well.
     */
    private final int mStatus;

    public DescriptorReadEvent(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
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
