package com.melrelix.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.melrelix.gatt.event.CharacteristicChangedEvent;
import com.melrelix.gatt.event.CharacteristicReadEvent;
import com.melrelix.gatt.event.CharacteristicWriteEvent;
import com.melrelix.gatt.event.ConnectionStateChangedEvent;
import com.melrelix.gatt.event.DescriptorReadEvent;
import com.melrelix.gatt.event.DescriptorWriteEvent;
import com.melrelix.gatt.event.ReadRemoteRssiEvent;
import com.melrelix.gatt.event.ReliableWriteCompletedEvent;
import com.melrelix.gatt.event.ServicesDiscoveredEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * 连接管理器：按队列依次执行读写操作，并发布 GATT 回调事件
 */
public class GattManager {

    /**
     * Single shared instance, created on first call to getInstance.
     */
    private static GattManager instance;
  /**
   * One GATT handle per device address. Queued operations look their handle up here when they run,
   * not when they are queued.
   */
  public static  HashMap<String, BluetoothGatt> connectedGatts = new HashMap<>();

    private GattManager() {
    }

    public static GattManager getInstance() {
        if (instance == null) {
            instance = new GattManager();
        }
        return instance;
    }

    public enum OperationType {
        READ_CHARACTERISTIC, WRITE_CHARACTERISTIC,
        READ_DESCRIPTOR, WRITE_DESCRIPTOR
    }

    /**
     * One queued read or write, tied to a device by address.
     */
    public class GattOperation {
        final OperationType type;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        private String deviceAddress;
        /** A write's own value, set on the shared characteristic only when the write runs. */
        byte[] value;

        public GattOperation(OperationType type, BluetoothGattCharacteristic characteristic, String deviceAddress) {
            this.type = type;
            this.characteristic = characteristic;
            this.deviceAddress = deviceAddress;
        }


        /**
         * Starts the request only; its result arrives later in a gattCallback method.
         */
        public void execute(BluetoothGatt bluetoothGatt) {
            switch (type) {
                case READ_CHARACTERISTIC:
                    if (!bluetoothGatt.readCharacteristic(characteristic))
                        throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                    break;
                case WRITE_CHARACTERISTIC:
                    if (value != null)
                        characteristic.setValue(value);
                    if (!bluetoothGatt.writeCharacteristic(characteristic))
                        throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                    break;
                case READ_DESCRIPTOR:
                    if (!bluetoothGatt.readDescriptor(descriptor)) {
                        throw new IllegalArgumentException("Descriptor is not valid");
                    }
                    break;
                case WRITE_DESCRIPTOR:
                    if (!bluetoothGatt.writeDescriptor(descriptor))
                        throw new IllegalArgumentException("Characteristic is not valid");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The head is the operation in flight. Only one runs at a time across all devices, and each
     * callback must take it off before the next can start.
     */
    private final Queue<GattOperation> pendingOperations = new LinkedList<>();

    /**
     * The operation starts at once only when the queue was empty before it; otherwise it waits for
     * the callback of the operation ahead of it. One that fails to start is dropped, and the caller
     * gets the exception.
     */
    private synchronized void enqueue(GattOperation operation) {
        pendingOperations.add(operation);
        if (pendingOperations.size() == 1) {
            GattOperation pendingOperation = pendingOperations.peek();
            BluetoothGatt gatt = connectedGatts.get(pendingOperation.deviceAddress);
            try {
                pendingOperation.execute(gatt);
            } catch (RuntimeException e) {
                // No callback comes for a request that did not start.
                pendingOperations.remove();
                throw e;
            }
        }
    }

    /**
     * Called after a read or write callback. It drops the finished head and starts the next
     * operation, if any; one that fails to start (refused, or its device has no handle) is dropped
     * too, since no callback will come for it. Calling it with an empty queue throws, so it must
     * match exactly one executed operation.
     */
    private synchronized void processNext() {
        if (pendingOperations.isEmpty()) {
            throw new RuntimeException("No active request in processNext()");
        }
        pendingOperations.remove();


        while (!pendingOperations.isEmpty()) {
            GattOperation gattOperation = pendingOperations.peek();
            BluetoothGatt gatt = connectedGatts.get(gattOperation.deviceAddress);
            try {
                gattOperation.execute(gatt);
                return;
            } catch (RuntimeException e) {
                pendingOperations.remove();
            }
        }
    }

    /**
     * connectGatt returns before the link is up, and autoConnect is false. The handle is stored at
     * once, and a handle stored earlier for the address is closed; the result comes through
     * onConnectionStateChange.
     */
    public void connect(Context context, String deviceAddress) {
        BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
        BluetoothGatt bluetoothGatt = remoteDevice.connectGatt(context, false, gattCallback);
        BluetoothGatt previous = connectedGatts.put(deviceAddress, bluetoothGatt);
        if (previous != null) {
            previous.close();
        }

    }

    public void enqueueCharacteristicOperation(OperationType operationType,
                                               BluetoothGattCharacteristic characteristic,
                                               String deviceAddress) {
        enqueue(new GattOperation(operationType, characteristic, deviceAddress));
    }

    /**
     * Unknown addresses are ignored. The handle is closed and dropped, so the address needs
     * connect again before further reads or writes. A closed handle gives no more callbacks, so the
     * device's queued operations are dropped, and if its operation was in flight the next one starts.
     */
    public void disconnect(String deviceAddress) {
        BluetoothGatt bluetoothGatt = connectedGatts.get(deviceAddress);
        if (bluetoothGatt == null) {
            return;
        }

        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        connectedGatts.remove(deviceAddress);
        synchronized (this) {
            GattOperation inFlight = pendingOperations.peek();
            Iterator<GattOperation> operations = pendingOperations.iterator();
            while (operations.hasNext()) {
                GattOperation operation = operations.next();
                if (operation != inFlight && operation.deviceAddress.equals(deviceAddress)) {
                    operations.remove();
                }
            }
            if (inFlight != null && inFlight.deviceAddress.equals(deviceAddress)) {
                processNext();
            }
        }
    }

    /**
     * Does nothing if the device is not in connectedGatts or the service or characteristic is
     * absent. getService finds nothing until service discovery has completed.
     */
    public void readCharacteristic(String deviceAddress, UUID service, UUID charaterist) {

        BluetoothGatt bluetoothGatt = connectedGatts.get(deviceAddress);
        if (bluetoothGatt == null) {
            return;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(service);
        if (gattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(charaterist);
        if (characteristic == null) {
            return;
        }

        enqueueCharacteristicOperation(OperationType.READ_CHARACTERISTIC, characteristic, deviceAddress);

    }


    /**
     * Same silent returns as readCharacteristic.
     */
    public void writeCharacteristic(String deviceAddress, UUID service, UUID charaterist, byte[] value) {
        BluetoothGatt bluetoothGatt = connectedGatts.get(deviceAddress);
        if (bluetoothGatt == null) {
            return;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(service);
        if (gattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(charaterist);
        if (characteristic == null) {
            return;
        }
        // The value is kept with this operation and set on the characteristic object when the
        // operation reaches the head of the queue, so writes queued before it keep their own.
        GattOperation operation = new GattOperation(OperationType.WRITE_CHARACTERISTIC, characteristic, deviceAddress);
        operation.value = value;
        enqueue(operation);
    }

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            // Notifications answer no queued operation, so the queue is not advanced here.
            Log.e("tag", "onCharacteristicChanged");
            EventBus.getDefault().post(new CharacteristicChangedEvent(gatt, characteristic));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The event is built before the next queued operation starts.
            EventBus.getDefault().post(new CharacteristicReadEvent(gatt, characteristic, status));
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EventBus.getDefault().post(new CharacteristicWriteEvent(gatt, characteristic, status));
            processNext();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connection changes do not touch the queue.
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt, status, newState));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            EventBus.getDefault().post(new DescriptorReadEvent(gatt, descriptor, status));
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            EventBus.getDefault().post(new DescriptorWriteEvent(gatt, descriptor, status));
            processNext();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            EventBus.getDefault().post(new ReadRemoteRssiEvent(gatt, rssi, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ReliableWriteCompletedEvent(gatt, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ServicesDiscoveredEvent(gatt, status));
        }
    };
}
