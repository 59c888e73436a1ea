package com.melrelix.beaconset;

import java.util.List;

/**
 * Receives the beacon manager's results on the main thread.
 */
public interface MinewBeaconManagerListener {
    void onAppearBeacons(List<MinewBeacon> list);

    void onDisappearBeacons(List<MinewBeacon> list);

    /**
     * Called about once a second while scanning, with every beacon in sight (empty when none).
     */
    void onRangeBeacons(List<MinewBeacon> list);

    void onUpdateBluetoothState(BluetoothState state);
}
