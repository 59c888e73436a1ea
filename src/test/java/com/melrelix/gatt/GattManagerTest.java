/*
 * Tests the GATT manager's per-device request queue against Robolectric's GATT shadow. The device
 * helper connects, discovers one service and then puts a callback in front of the manager's. That
 * callback holds each write and read completion in answers until the test runs it, so a test can
 * check what the manager has sent before it learns the previous request finished. Events posted on
 * the default EventBus are collected by onEvent while the test is registered.
 */
package com.melrelix.gatt;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import com.melrelix.gatt.event.CharacteristicReadEvent;
import com.melrelix.gatt.event.CharacteristicWriteEvent;
import com.melrelix.gatt.event.ConnectionStateChangedEvent;
import com.melrelix.gatt.event.ServicesDiscoveredEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GATT library on its own (no caller in the app), with Robolectric's GATT shadow as the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GattManagerTest {

    /**
     * Every event posted on the default bus while this test is registered, in order.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        // Subscribing to Object receives every event type the manager posts.
        events.add(event);
    }

    /** The device's answers to the manager's requests, run when the test lets them. */
    private final List<Runnable> answers = new ArrayList<>();
    /**
     * Random per test instance, so each test's service is its own.
     */
    private final UUID serviceId = UUID.randomUUID();

    /** A characteristic holding a value, as the device's do. */
    private static BluetoothGattCharacteristic characteristic(int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0);
        // Gives each characteristic a value before any write or read.
        characteristic.setValue(new byte[]{0});
        return characteristic;
    }

    /** Connects the manager to a device with one service holding these characteristics; the device answers into answers. */
    private ShadowBluetoothGatt device(String address, BluetoothGattCharacteristic... characteristics) {
        // Connects through the singleton, then takes the handle from its static map of connected
        // devices.
        GattManager.getInstance().connect(RuntimeEnvironment.getApplication(), address);
        BluetoothGatt gatt = GattManager.connectedGatts.get(address);
        ShadowBluetoothGatt device = shadowOf(gatt);
        // Raises the connection change on the manager's callback.
        device.notifyConnection(address);
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        device.addDiscoverableService(service);
        // Discovery reports the service to the manager's callback, which still receives callbacks
        // here.
        gatt.discoverServices();

        // From here write and read completions reach the manager only when the test runs the held
        // answer; other callbacks are not passed on.
        BluetoothGattCallback managerCallback = device.getGattCallback();
        device.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                answers.add(() -> managerCallback.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                answers.add(() -> managerCallback.onCharacteristicRead(g, c, status));
            }
        });
        return device;
    }

    @Test
    public void queuedWriteAndReadRunOneAfterAnotherAndPostTheirEvents() {
        String address = "AA:BB:CC:DD:EE:02";
        // Registered before connecting, so the connection and discovery events are caught too.
        EventBus.getDefault().register(this);
        GattManager manager = GattManager.getInstance();
        BluetoothGattCharacteristic characteristic = characteristic(
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        ShadowBluetoothGatt device = device(address, characteristic);

        manager.writeCharacteristic(address, serviceId, characteristic.getUuid(), new byte[]{7});
        manager.readCharacteristic(address, serviceId, characteristic.getUuid());
        // The read waits behind the write, so only the write has been sent.
        assertEquals(1, answers.size()); // the read waits for the write's answer
        assertArrayEquals(new byte[]{7}, device.getLatestWrittenBytes());
        // Running the write's completion lets the manager send the read.
        answers.remove(0).run();
        assertEquals(1, answers.size());
        answers.remove(0).run();

        // Unregistered before asserting, so the test does not stay subscribed on the shared bus.
        EventBus.getDefault().unregister(this);
        assertEquals(Arrays.asList(ConnectionStateChangedEvent.class, ServicesDiscoveredEvent.class,
                CharacteristicWriteEvent.class, CharacteristicReadEvent.class), classes(events));
        // The read returns the value the write sent.
        assertArrayEquals(new byte[]{7}, ((CharacteristicReadEvent) events.get(3)).getCharacteristic().getValue());
    }

    @Test
    public void queuedWritesToOneCharacteristicEachSendTheirOwnValue() {
        String address = "AA:BB:CC:DD:EE:03";
        GattManager manager = GattManager.getInstance();
        BluetoothGattCharacteristic characteristic = characteristic(
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        ShadowBluetoothGatt device = device(address, characteristic);

        manager.readCharacteristic(address, serviceId, characteristic.getUuid());
        manager.writeCharacteristic(address, serviceId, characteristic.getUuid(), new byte[]{1});
        manager.writeCharacteristic(address, serviceId, characteristic.getUuid(), new byte[]{2});
        // Ending the read sends the first write with its own value {1}.
        answers.remove(0).run();
        assertArrayEquals(new byte[]{1}, device.getLatestWrittenBytes());
        // Only after the first write's completion does the second go out, with {2}, not the value
        // set last.
        answers.remove(0).run();
        assertArrayEquals(new byte[]{2}, device.getLatestWrittenBytes());
        answers.remove(0).run();
    }

    @Test
    public void requestsTheStackRefusesAreDroppedAndTheQueueGoesOn() {
        String address = "AA:BB:CC:DD:EE:04";
        GattManager manager = GattManager.getInstance();
        BluetoothGattCharacteristic characteristic = characteristic(
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic writeOnly = characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE);
        ShadowBluetoothGatt device = device(address, characteristic, writeOnly);

        // a busy stack refuses the write at once
        device.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertThrows(IllegalArgumentException.class,
                () -> manager.writeCharacteristic(address, serviceId, characteristic.getUuid(), new byte[]{1}));
        // The refused write leaves the queue free, so the read after it starts at once.
        device.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        manager.readCharacteristic(address, serviceId, characteristic.getUuid());
        assertEquals(1, answers.size());

        // a read that cannot start, queued behind it, is skipped for the write after it
        manager.readCharacteristic(address, serviceId, writeOnly.getUuid());
        manager.writeCharacteristic(address, serviceId, characteristic.getUuid(), new byte[]{9});
        // Ending the first read skips the unreadable one and sends the write, leaving one answer
        // pending.
        answers.remove(0).run();
        assertEquals(1, answers.size());
        assertArrayEquals(new byte[]{9}, device.getLatestWrittenBytes());
        answers.remove(0).run();
    }

    @Test
    public void aDeviceThatDisconnectsOrReconnectsLeavesNoHandleOrOperationBehind() {
        String first = "AA:BB:CC:DD:EE:05", second = "AA:BB:CC:DD:EE:06";
        GattManager manager = GattManager.getInstance();
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattCharacteristic characteristic = characteristic(readWrite);
        ShadowBluetoothGatt firstDevice = device(first, characteristic(readWrite));
        // Connecting the same address again closes the earlier handle and keeps only the new one.
        ShadowBluetoothGatt reconnected = device(first, characteristic);
        assertTrue(firstDevice.isClosed());
        assertFalse(reconnected.isClosed());
        BluetoothGattCharacteristic other = characteristic(readWrite);
        ShadowBluetoothGatt secondDevice = device(second, other);

        manager.readCharacteristic(first, serviceId, characteristic.getUuid());
        manager.writeCharacteristic(first, serviceId, characteristic.getUuid(), new byte[]{4});
        // The second device's write goes out at once, since the first device's queue does not hold
        // it.
        manager.writeCharacteristic(second, serviceId, other.getUuid(), new byte[]{5});
        // Disconnecting closes the handle and drops its queued write, so {4} is never sent.
        manager.disconnect(first);
        assertTrue(reconnected.isClosed());
        assertNull(reconnected.getLatestWrittenBytes());
        assertArrayEquals(new byte[]{5}, secondDevice.getLatestWrittenBytes());
        // Index 1 is the second device's write; the first device's read at index 0 is left
        // unanswered.
        answers.remove(1).run();
        // Leaves the singleton with no open handle for the next test.
        manager.disconnect(second);
    }

    private static List<Class<?>> classes(List<Object> objects) {
        List<Class<?>> classes = new ArrayList<>();
        // Reduces the events to their classes so order and kinds can be compared in one assert.
        objects.forEach(o -> classes.add(o.getClass()));
        return classes;
    }
}
