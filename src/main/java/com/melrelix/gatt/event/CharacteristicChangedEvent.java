/*
 * Immutable carrier that GattManager's callback posts to the default EventBus when a remote
 * characteristic notifies or indicates. It pairs the characteristic with the connection handle
 * that received it.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicChangedEvent {

    private final BluetoothGatt mGatt;
    /**
     * Only the reference is kept, so subscribers read the value from the characteristic object
     * itself.
     */
    private final BluetoothGattCharacteristic mCharacteristic;

    public CharacteristicChangedEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mCharacteristic = characteristic;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    @Override
    public String toString() {
        return "CharacteristicWriteEvent{" +
                "mGatt=" + mGatt +
                ", mCharacteristic=" + mCharacteristic +
                '}';
    }
}
