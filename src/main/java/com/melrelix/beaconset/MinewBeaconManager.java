/*
 * Keeps one shared instance that runs a Bluetooth LE scan, turns each iBeacon advertisement into a
 * beacon reading and files it by MAC address. The scan callback and a ranging task share the
 * beacons map and the appeared list. The callback only writes readings and queues new arrivals.
 * Each tick of the task, which startScan schedules on the main looper, removes stale readings and
 * makes the listener calls. startService and stopService register and unregister the adapter-state
 * receiver on their own, apart from the scan.
 */
package com.melrelix.beaconset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for iBeacon advertisements with the Bluetooth LE scanner and reports the beacons in sight
 * to the listener once a second. A beacon not heard for LOST_AFTER_MS is dropped. No call throws.
 */
public class MinewBeaconManager {
    private static final String TAG = "MinewBeaconManager";
    /**
     * Manufacturer-data key under which toBeacon looks up the iBeacon frame.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final long RANGE_INTERVAL_MS = 1000;
    private static final long LOST_AFTER_MS = 10000;

    private static MinewBeaconManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // By MAC address, the latest reading of each beacon in sight.
    private final Map<String, MinewBeacon> beacons = new LinkedHashMap<>();
    /**
     * Beacons first heard since the last ranging tick; rangeTask copies and empties this list on
     * every run.
     */
    private final List<MinewBeacon> appeared = new ArrayList<>();
    private final BluetoothChangedReceiver bluetoothReceiver = new BluetoothChangedReceiver();
    private MinewBeaconManagerListener listener;
    private boolean serviceStarted;
    private boolean scanning;

    private MinewBeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized MinewBeaconManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the long-lived singleton does not hold on to
            // whatever activity made the first call.
            instance = new MinewBeaconManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setMinewbeaconManagerListener(MinewBeaconManagerListener listener) {
        this.listener = listener;
    }

    public MinewBeaconManagerListener getMinewBeaconManagerListener() {
        return listener;
    }

    public BluetoothState checkBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return BluetoothState.BluetoothStateNotSupported;
        }
        return adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
    }

    /**
     * Passes adapter power changes to the listener until stopService.
     */
    public void startService() {
        // serviceStarted is set only after registerReceiver succeeds, so a failed registration
        // leaves it false and a later call tries again.
        if (serviceStarted) {
            return;
        }
        try {
            context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            serviceStarted = true;
        } catch (Exception e) {
            Log.w(TAG, "startService", e);
        }
    }

    public void stopService() {
        if (!serviceStarted) {
            return;
        }
        // The flag is cleared before unregistering, so a throwing unregisterReceiver still leaves
        // the manager marked as stopped.
        serviceStarted = false;
        try {
            context.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            Log.w(TAG, "stopService", e);
        }
    }

    /**
     * Does nothing while a scan runs, or while Bluetooth is off or missing.
     */
    public void startScan() {
        if (scanning) {
            return;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The scanner is null when there is no adapter or it is off. The early return then
            // leaves scanning false, so a later call can start the scan.
            BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner == null) {
                return;
            }
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // A null filter list passes every advertisement to the callback; toBeacon does all the
            // filtering.
            scanner.startScan(null, settings, scanCallback);
            scanning = true;
            // The first ranging tick runs one interval after the scan starts, not at once.
            handler.postDelayed(rangeTask, RANGE_INTERVAL_MS);
        } catch (Exception e) {
            Log.w(TAG, "startScan", e);
        }
    }

    public void stopScan() {
        // Any pending tick is removed before the flag check, so this also works after onScanFailed
        // has cleared scanning. The beacons map is not cleared, so a later scan starts from the
        // old readings.
        handler.removeCallbacks(rangeTask);
        if (!scanning) {
            return;
        }
        scanning = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "stopScan", e);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            MinewBeacon beacon = toBeacon(result);
            // put returns the previous reading, so null means this MAC is new and it is queued
            // once. Later results only replace the stored reading, which refreshes its addTime and
            // rssi.
            if (beacon != null && beacons.put(beacon.getMacAddress(), beacon) == null) {
                appeared.add(beacon);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
            // Stops the ticks and clears the flag so that startScan can start again.
            handler.removeCallbacks(rangeTask);
            scanning = false;
        }
    };

    /**
     * Runs every second while scanning: drops the beacons not heard lately and reports the rest.
     */
    private final Runnable rangeTask = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                // The next tick is booked only while scanning, so a run after the flag is cleared
                // is the last one.
                handler.postDelayed(this, RANGE_INTERVAL_MS);
            }
            long now = SystemClock.elapsedRealtime();
            List<MinewBeacon> lost = new ArrayList<>();
            Iterator<MinewBeacon> iterator = beacons.values().iterator();
            while (iterator.hasNext()) {
                MinewBeacon beacon = iterator.next();
                // The age is counted from the latest advertisement, because each result replaces
                // the stored reading. Example: last heard at 5000 ms; a tick at 15000 keeps it
                // (10000 is not > 10000), one at 15001 drops it.
                if (now - beacon.getAddTime() > LOST_AFTER_MS) {
                    beacon.setInRange(false);
                    lost.add(beacon);
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // the map being walked.
                    iterator.remove();
                }
            }
            // The listener gets a copy, so results that arrive while it runs do not change its
            // list.
            List<MinewBeacon> found = new ArrayList<>(appeared);
            appeared.clear();
            // The listener is read once, so all three callbacks of this tick go to the same
            // object.
            MinewBeaconManagerListener current = listener;
            if (current != null) {
                if (!found.isEmpty()) {
                    current.onAppearBeacons(found);
                }
                if (!lost.isEmpty()) {
                    current.onDisappearBeacons(lost);
                }
                // The LinkedHashMap gives this list in first-heard order.
                current.onRangeBeacons(new ArrayList<>(beacons.values()));
            }
        }
    };

    /**
     * Reads an iBeacon frame: Apple's company id, then 0x02 0x15, the 16-byte UUID, major and
     * minor (big-endian) and the measured power. Any other advertisement gives null.
     */
    private static MinewBeacon toBeacon(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record != null ? record.getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
        // 23 bytes = 2 prefix + 16 UUID + 2 major + 2 minor + 1 power; a shorter frame would make
        // the buffer reads throw.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        // Position starts at offset 2 and the limit is offset 23; ByteBuffer reads big-endian by
        // default.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        MinewBeacon beacon = new MinewBeacon();
        beacon.setName(record.getDeviceName());
        // The first long is the UUID's high 64 bits and the second its low 64 bits.
        beacon.setUuid(new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase());
        // Masking reads the short as unsigned: bytes FF FF give 65535, not -1.
        beacon.setMajor(String.valueOf(buffer.getShort() & 0xFFFF));
        beacon.setMinor(String.valueOf(buffer.getShort() & 0xFFFF));
        // get() is signed, so a power byte of 0xC5 becomes "-59".
        beacon.setTxpower(String.valueOf(buffer.get()));
        beacon.setMacAddress(result.getDevice().getAddress());
        beacon.setRssi(result.getRssi());
        beacon.setInRange(true);
        // Same clock that rangeTask compares against; it is not moved by changes to the wall
        // clock.
        beacon.setAddTime(SystemClock.elapsedRealtime());
        return beacon;
    }
}
