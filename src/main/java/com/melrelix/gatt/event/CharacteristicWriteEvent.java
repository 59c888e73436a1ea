/*
 * Immutable record of one finished characteristic write. GattManager posts it to the default
 * EventBus and then starts the next queued operation.
 */
package com.melrelix.gatt.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicWriteEvent {

    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;
    /**
     * The status is kept as the callback delivered it. An event is posted for failed writes too,
     * so subscribers must check this themselves.
     */
    private final int mStatus;

    public CharacteristicWriteEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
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

    /**
     * Text form for logging that lists the handle, the characteristic and the status.
     */
    @Override
    public String toString() {
        return "CharacteristicWriteEvent{" +
                "mGatt=" + mGatt +
                ", mCharacteristic=" + mCharacteristic +
                ", mStatus=" + mStatus +
                '}';
    }
}
