/*
 * Stand-in (test host only): a shadow of BluetoothGatt that hands each request of the app to the
 * GattDevice stand-in it is connected to, so the device answers later on the main looper as a
 * real stack does. Registered for every test in src/test/resources/robolectric.properties.
 */
package com.evnolin.blescale.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Each overridden call looks up the GattDevice registered for the gatt's own device and hands it
 * the request; if none is registered, it falls back to ShadowBluetoothGatt, except that
 * readCharacteristic and readRemoteRssi then just return false. The device's discoverServices
 * fills the discovered list, and getServices (as a copy) and getService answer only from that
 * list.
 */
@Implements(BluetoothGatt.class)
public class StandInGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private final List<BluetoothGattService> discovered = new ArrayList<BluetoothGattService>();

    static BluetoothGattCallback callbackOf(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private GattDevice device() {
        return GattDevice.of(gatt.getDevice());
    }

    @Implementation
    @Override
    protected boolean connect() {
        GattDevice device = device();
        return device != null ? device.connect(gatt) : super.connect();
    }

    @Implementation
    @Override
    protected void disconnect() {
        GattDevice device = device();
        if (device != null) {
            device.disconnect(gatt);
        } else {
            super.disconnect();
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        GattDevice device = device();
        return device != null ? device.discoverServices(gatt, discovered) : super.discoverServices();
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return device() != null ? new ArrayList<BluetoothGattService>(discovered) : super.getServices();
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (device() == null) {
            return super.getService(uuid);
        }
        for (BluetoothGattService service : discovered) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        GattDevice device = device();
        return device != null && device.read(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        GattDevice device = device();
        return device != null ? device.write(gatt, characteristic) : super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        GattDevice device = device();
        return device != null ? device.writeDescriptor(gatt, descriptor) : super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        GattDevice device = device();
        return device != null ? device.setNotification(gatt, characteristic, enable)
                : super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    protected boolean readRemoteRssi() {
        GattDevice device = device();
        return device != null && device.readRssi(gatt);
    }
}
