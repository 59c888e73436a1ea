/*
 * Immutable record of one finished characteristic read. GattManager's callback posts it to the
 * default EventBus just before its queue moves to the next operation.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicReadEvent {

    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    /**
     * This is the raw GATT status from the callback, so a failed read still produces an event.
     */
    private final int mStatus;

    public CharacteristicReadEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mGatt = gatt;
        mCharacteristic = characteristic;
        mStatus = status;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    public int getStatus() {
        return mStatus;
    }
}
