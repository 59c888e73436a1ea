package com.melrelix.gatt;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * The GATT library on its own (no caller in the app), with Robolectric's GATT shadow as the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GattManagerTest {

    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void queuedWriteAndReadRunOneAfterAnotherAndPostTheirEvents() {
        String address = "AA:BB:CC:DD:EE:02";
        UUID serviceId = UUID.randomUUID(), characteristicId = UUID.randomUUID();
        EventBus.getDefault().register(this);
        GattManager manager = GattManager.getInstance();
        manager.connect(RuntimeEnvironment.getApplication(), address);
        BluetoothGatt gatt = GattManager.connectedGatts.get(address);
        ShadowBluetoothGatt device = shadowOf(gatt);
        device.notifyConnection(address);
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicId,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(characteristic);
        device.addDiscoverableService(service);
        gatt.discoverServices();

        // The device answers each request later, when the test lets it.
        BluetoothGattCallback managerCallback = device.getGattCallback();
        List<Runnable> answers = new ArrayList<>();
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
        manager.writeCharacteristic(address, serviceId, characteristicId, new byte[]{7});
        manager.readCharacteristic(address, serviceId, characteristicId);
        assertEquals(1, answers.size()); // the read waits for the write's answer
        assertArrayEquals(new byte[]{7}, device.getLatestWrittenBytes());
        answers.remove(0).run();
        assertEquals(1, answers.size());
        answers.remove(0).run();

        EventBus.getDefault().unregister(this);
        assertEquals(Arrays.asList(ConnectionStateChangedEvent.class, ServicesDiscoveredEvent.class,
                CharacteristicWriteEvent.class, CharacteristicReadEvent.class), classes(events));
        assertArrayEquals(new byte[]{7}, ((CharacteristicReadEvent) events.get(3)).getCharacteristic().getValue());
    }

    private static List<Class<?>> classes(List<Object> objects) {
        List<Class<?>> classes = new ArrayList<>();
        objects.forEach(o -> classes.add(o.getClass()));
        return classes;
    }
}
