/*
 * Stand-in (test host only): the radio side of a Bluetooth LE peripheral under Robolectric's
 * Bluetooth shadows. It advertises to running LE scans while it is on, accepts connectGatt through
 * ShadowBluetoothDevice's connection interceptor, offers its GATT services and answers the app's
 * requests as a device does: after the call that asked, posted to the main looper, one request at
 * a time. The scale and the update target extend it; StandInGattShadow routes BluetoothGatt here.
 */
package com.evnolin.blescale.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class GattDevice {
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final Map<String, GattDevice> BY_ADDRESS = new HashMap<String, GattDevice>();

    protected final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private final Map<UUID, byte[]> cccValues = new HashMap<UUID, byte[]>();
    private final Set<BluetoothGattCharacteristic> appNotifying = new HashSet<BluetoothGattCharacteristic>();
    private BluetoothGatt gatt;
    private boolean connected;
    private boolean busy;
    private boolean on;
    private int rssi = -60;

    protected GattDevice(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                connect(newGatt);
            }
        });
        BY_ADDRESS.put(address, this);
    }

    static GattDevice of(BluetoothDevice device) {
        return device == null ? null : BY_ADDRESS.get(device.getAddress());
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The advertising data: length-type-value records. */
    protected abstract byte[] scanRecord();

    /** A read of one of the device's characteristics: its value, or null to refuse. */
    protected abstract byte[] onRead(BluetoothGattCharacteristic characteristic);

    /** A write to one of the device's characteristics: a GATT status. */
    protected abstract int onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Powers the device: it advertises while a scan runs and accepts connections. */
    public void turnOn() {
        if (on) {
            return;
        }
        on = true;
        main.post(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!on) {
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                for (BluetoothAdapter.LeScanCallback callback
                        : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(device, rssi, scanRecord());
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    public void turnOff() {
        on = false;
        main.removeCallbacks(advertise);
        dropLink();
    }

    public boolean isConnected() {
        return connected;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** Replaces what a later service discovery finds. */
    protected void setServices(BluetoothGattService... offered) {
        services.clear();
        for (BluetoothGattService service : offered) {
            services.add(service);
        }
    }

    protected static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** A characteristic with the given properties; one that notifies or indicates gets a CCC. */
    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** What the app last wrote to the CCC descriptor of a characteristic, or null. */
    public byte[] cccValue(UUID characteristic) {
        return cccValues.get(characteristic);
    }

    /** Sends a notification (or indication) when the app enabled it on both sides. */
    public void notifyValue(UUID serviceUuid, UUID characteristicUuid, final byte[] value) {
        final BluetoothGattCharacteristic characteristic = find(serviceUuid, characteristicUuid);
        byte[] ccc = cccValues.get(characteristicUuid);
        if (!connected || characteristic == null || ccc == null || ccc[0] == 0
                || !appNotifying.contains(characteristic)) {
            return;
        }
        final BluetoothGatt target = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (connected && gatt == target) {
                    characteristic.setValue(value);
                    callback().onCharacteristicChanged(target, characteristic);
                }
            }
        });
    }

    /** The device ends the link (out of range, restart). */
    public void dropLink() {
        if (!connected) {
            return;
        }
        connected = false;
        busy = false;
        final BluetoothGatt target = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                StandInGattShadow.callbackOf(target).onConnectionStateChange(target,
                        BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    protected BluetoothGattCharacteristic find(UUID serviceUuid, UUID characteristicUuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(serviceUuid)) {
                return service.getCharacteristic(characteristicUuid);
            }
        }
        return null;
    }

    private android.bluetooth.BluetoothGattCallback callback() {
        return StandInGattShadow.callbackOf(gatt);
    }

    // What StandInGattShadow hands on from the app's BluetoothGatt

    boolean connect(final BluetoothGatt from) {
        if (!on) {
            return false;
        }
        gatt = from;
        busy = false;
        appNotifying.clear();
        cccValues.clear();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (on && gatt == from && !connected) {
                    connected = true;
                    StandInGattShadow.callbackOf(from).onConnectionStateChange(from,
                            BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                }
            }
        });
        return true;
    }

    void disconnect(BluetoothGatt from) {
        if (from == gatt) {
            dropLink();
        }
    }

    /** One request at a time: the answer runs later on the main looper, once the device is free again. */
    private boolean answerLater(BluetoothGatt from, boolean valid, final Runnable answer) {
        if (!connected || from != gatt || busy || !valid) {
            return false;
        }
        busy = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                busy = false;
                answer.run();
            }
        });
        return true;
    }

    boolean discoverServices(final BluetoothGatt from, final List<BluetoothGattService> into) {
        return answerLater(from, true, new Runnable() {
            @Override
            public void run() {
                into.clear();
                into.addAll(services);
                // Discovery here always reports GATT_SUCCESS and copies the list offered at answer
                // time, whereas a real peripheral can fail discovery with another status.
                callback().onServicesDiscovered(from, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    boolean read(final BluetoothGatt from, final BluetoothGattCharacteristic characteristic) {
        return answerLater(from, characteristic.getService() != null, new Runnable() {
            @Override
            public void run() {
                byte[] value = onRead(characteristic);
                if (value != null) {
                    characteristic.setValue(value);
                }
                callback().onCharacteristicRead(from, characteristic,
                        value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
            }
        });
    }

    boolean write(final BluetoothGatt from, final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
        return answerLater(from, characteristic.getService() != null && value != null, new Runnable() {
            @Override
            public void run() {
                callback().onCharacteristicWrite(from, characteristic, onWrite(characteristic, value));
            }
        });
    }

    boolean writeDescriptor(final BluetoothGatt from, final BluetoothGattDescriptor descriptor) {
        final byte[] value = descriptor.getValue() == null ? null : descriptor.getValue().clone();
        return answerLater(from, descriptor.getCharacteristic() != null && value != null, new Runnable() {
            @Override
            public void run() {
                if (CCC.equals(descriptor.getUuid())) {
                    cccValues.put(descriptor.getCharacteristic().getUuid(), value);
                }
                // Every descriptor write reports GATT_SUCCESS whatever value is written, whereas a
                // real peripheral may reject a write with an error status.
                callback().onDescriptorWrite(from, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    boolean setNotification(BluetoothGatt from, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (from != gatt || characteristic.getService() == null) {
            return false;
        }
        if (enable) {
            appNotifying.add(characteristic);
        } else {
            appNotifying.remove(characteristic);
        }
        return true;
    }

    boolean readRssi(final BluetoothGatt from) {
        return answerLater(from, true, new Runnable() {
            @Override
            public void run() {
                callback().onReadRemoteRssi(from, rssi, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }
}
