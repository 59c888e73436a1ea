/*
 * Drives the beacon manager through Robolectric's Bluetooth shadows: a scan that is started with
 * Bluetooth off, then on, and a hand-built advertisement fed to the scanner callbacks. The main
 * looper is then moved on in time to check the once-a-second range reports and the dropping of
 * beacons that go unheard.
 */
package com.melrelix.beaconset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The beacon library on its own, so a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MinewBeaconManagerTest {

    @Test
    public void rangesIBeaconAdvertisementsEverySecondAndDropsLostOnes() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The manager is a singleton taking the application context.
        MinewBeaconManager manager = MinewBeaconManager.getInstance(RuntimeEnvironment.getApplication());
        final List<List<MinewBeacon>> ranged = new ArrayList<>();
        manager.setMinewbeaconManagerListener(new MinewBeaconManagerListener() {
            public void onAppearBeacons(List<MinewBeacon> list) { }
            public void onDisappearBeacons(List<MinewBeacon> list) { }
            // Only range reports are kept; each entry is one report.
            public void onRangeBeacons(List<MinewBeacon> list) { ranged.add(list); }
            public void onUpdateBluetoothState(BluetoothState state) { }
        });
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        manager.startScan();
        // With the adapter still off, starting reports power off and no scan is registered.
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState());
        assertTrue(scanner.getActiveScans().isEmpty());

        adapter.enable();
        manager.startScan();
        manager.startScan();
        // A second start while scanning adds no second scan.
        assertEquals(1, scanner.getActiveScans().size());
        // flags; name "Bcn1"; iBeacon: UUID FDA50693-..., major 10001, minor 32769, power -59
        byte[] advertisement = {
                2, 0x01, 0x06,
                5, 0x09, 'B', 'c', 'n', '1',
                26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xFD, (byte) 0xA5, 0x06, (byte) 0x93, (byte) 0xA4, (byte) 0xE2, 0x4F, (byte) 0xB1,
                (byte) 0xAF, (byte) 0xCF, (byte) 0xC6, (byte) 0xEB, 0x07, 0x64, 0x78, 0x25,
                0x27, 0x11, (byte) 0x80, 0x01, (byte) 0xC5};
        // parseFromBytes is hidden from apps, so it is called by reflection.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                .invoke(null, (Object) advertisement);
        // RSSI -70 and timestamp 0 for the device with this address.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), record, -70, 0);
        // Every callback the manager registered gets the result.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // One second of looper time gives the first range report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ranged.size());
        MinewBeacon beacon = ranged.get(0).get(0);
        assertEquals("Bcn1", beacon.getName());
        assertEquals("FDA50693-A4E2-4FB1-AFCF-C6EB07647825", beacon.getUuid());
        assertEquals("10001", beacon.getMajor());
        assertEquals("32769", beacon.getMinor());
        assertEquals("AA:BB:CC:DD:EE:01", beacon.getMacAddress());
        assertEquals(-70, beacon.getRssi());
        assertEquals(5.89f, beacon.getDistance(), 0.001f);

        // unheard for over ten seconds: dropped, and the empty list is still reported each second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Eleven more seconds give eleven more reports, 12 in all, the last with the beacon gone.
        assertEquals(12, ranged.size());
        assertTrue(ranged.get(11).isEmpty());

        manager.stopScan();
        // Stopping unregisters the scan.
        assertTrue(scanner.getActiveScans().isEmpty());
    }
}
