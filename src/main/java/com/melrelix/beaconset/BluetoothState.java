package com.melrelix.beaconset;

/**
 * State of the device's Bluetooth adapter as the beacon manager reports it.
 */
public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOff,
    BluetoothStatePowerOn
}
