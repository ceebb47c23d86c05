/*
 * Stand-in (test host only): a Bluetooth LE body-composition scale as the app meets it. It
 * advertises a Flags record and its name (discoverable, or broadcast-only in one variant) and
 * offers the services that CowConst names: OEM (command, data), device information, battery,
 * generic access and blood pressure; one variant lacks the OEM service, and a run may leave out
 * another. It answers reads with the values it holds (a read of one it no longer holds fails),
 * keeps what the app writes, and sends the OEM data a run hands it.
 */
package com.evnolin.blescale.devices;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.evnolin.blescale.CowConst.*;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScaleDevice extends GattDevice {
    private static final int FLAGS_DISCOVERABLE = 0x06; // LE General Discoverable, BR/EDR not supported
    private static final int FLAGS_BROADCAST_ONLY = 0x04; // no discoverable bit
    private static final int OEM = PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY;

    private final String name;
    private final boolean broadcastOnly;
    private final Map<UUID, byte[]> values = new HashMap<UUID, byte[]>();
    private final List<BluetoothGattService> offered = new ArrayList<BluetoothGattService>();

    public ScaleDevice(String address, String name, boolean broadcastOnly, boolean withOem) {
        super(address, name);
        this.name = name;
        this.broadcastOnly = broadcastOnly;
        UUID[] infoUuids = {UUID_CHAR_DEVICE_INFO_MANUFACTURER_NAME, UUID_CHAR_DEVICE_INFO_MODEL_NUMBER,
                UUID_CHAR_DEVICE_INFO_SERIAL_NUMBER, UUID_CHAR_DEVICE_INFO_HARDWARE_REVISION,
                UUID_CHAR_DEVICE_INFO_FIRMWARE_REVISION, UUID_CHAR_DEVICE_INFO_SOFTWARE_REVISION};
        String[] info = {"Evnolin", "BS-100", address.replace(":", ""), "HW 1.2", "FW 3.4", "SW 5.6"};
        BluetoothGattCharacteristic[] infoChars = new BluetoothGattCharacteristic[infoUuids.length];
        for (int i = 0; i < infoUuids.length; i++) {
            values.put(infoUuids[i], info[i].getBytes(StandardCharsets.UTF_8));
            infoChars[i] = characteristic(infoUuids[i], PROPERTY_READ);
        }
        values.put(UUID_CHAR_BATTERY_LEVEL, new byte[] {85});
        values.put(UUID_CHAR_DEVICE_NAME, name.getBytes(StandardCharsets.UTF_8));
        values.put(UUID_CHAR_OEM_COMMAND, new byte[] {0x00});
        values.put(UUID_CHAR_OEM_DATA, new byte[] {0x00, 0x00, 0x00});

        if (withOem) {
            offered.add(service(UUID_SERVICE_OEM_SERVICE,
                    characteristic(UUID_CHAR_OEM_COMMAND, OEM), characteristic(UUID_CHAR_OEM_DATA, OEM)));
        }
        offered.add(service(UUID_SERVICE_DEVICE_INFO, infoChars));
        offered.add(service(UUID_SERVICE_BATTERY,
                characteristic(UUID_CHAR_BATTERY_LEVEL, PROPERTY_READ | PROPERTY_NOTIFY)));
        offered.add(service(UUID_SERVICE_GENERIC_ACCESS,
                characteristic(UUID_CHAR_DEVICE_NAME, PROPERTY_READ | PROPERTY_WRITE)));
        offered.add(service(UUID_SERVICE_BLOOD_PRESSURE_SERVICE,
                characteristic(UUID_CHAR_BLOOD_PRESSURE_MEASUREMENT, PROPERTY_INDICATE),
                characteristic(UUID_CHAR_BLOOD_PRESSURE_INT_CUFF, PROPERTY_NOTIFY)));
        setServices(offered.toArray(new BluetoothGattService[offered.size()]));
    }

    /** What the scale holds for a characteristic (its own value or what the app last wrote). */
    public byte[] value(UUID characteristic) {
        byte[] value = values.get(characteristic);
        return value == null ? null : value.clone();
    }

    /** A model without this service: later discoveries don't find it. */
    public void leaveOut(UUID service) {
        offered.removeIf(each -> each.getUuid().equals(service));
        setServices(offered.toArray(new BluetoothGattService[offered.size()]));
    }

    /** The scale holds no value for this characteristic any more, so reads of it fail. */
    public void forget(UUID characteristic) {
        values.remove(characteristic);
    }

    /** A measurement record: the scale holds it and notifies it on the OEM data characteristic. */
    public void sendOemData(byte[] record) {
        values.put(UUID_CHAR_OEM_DATA, record.clone());
        notifyValue(UUID_SERVICE_OEM_SERVICE, UUID_CHAR_OEM_DATA, record);
    }

    @Override
    protected byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01); // Flags
        record.write(broadcastOnly ? FLAGS_BROADCAST_ONLY : FLAGS_DISCOVERABLE);
        record.write(nameBytes.length + 1);
        record.write(0x09); // Complete Local Name
        record.write(nameBytes, 0, nameBytes.length);
        return record.toByteArray();
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & PROPERTY_READ) == 0) {
            return null;
        }
        return value(characteristic.getUuid());
    }

    @Override
    protected int onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if ((characteristic.getProperties() & PROPERTY_WRITE) == 0) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        values.put(characteristic.getUuid(), value.clone());
        return BluetoothGatt.GATT_SUCCESS;
    }
}
