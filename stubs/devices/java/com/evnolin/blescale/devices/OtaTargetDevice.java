/*
 * Stand-in (test host only): a device whose BLE chip takes firmware updates over the air, as
 * shared/OTA.md describes it. Both modes offer Service Changed. In application mode it offers the
 * application update service (current app, read CS key, data transfer, and read CS block when
 * asked); writing 0 to current app restarts it in its bootloader, which drops the link. The
 * bootloader offers version, current app, transfer control, data transfer and, when asked, read CS
 * key. It holds its own keys, CS block, shared key and challenge, checks the challenge answer, and
 * keeps the image bytes it receives.
 */
package com.evnolin.blescale.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.csr.btsmart.BtSmartService.BtSmartUuid;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OtaTargetDevice extends GattDevice {
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /** Transfer control status codes that the bootloader notifies. */
    public static final byte STATUS_IN_PROGRESS = 15, STATUS_COMPLETED = 4, STATUS_ABORTED = 6, STATUS_FAILED = 5;

    /** The application offers the read CS block characteristic. */
    public boolean offersCsBlock;
    /** The bootloader offers the read CS key characteristic. */
    public boolean bootloaderOffersCsKey;
    /** The bootloader asks a challenge and takes no image before it is answered. */
    public boolean requiresValidation;
    public int buildId = 4660;
    public int bootloaderVersion = 7;
    /** The AES-128 key the bootloader shares with the host. */
    public byte[] sharedKey = bytes(0, 16);

    // Keys as the chip stores them: the address least significant byte first.
    private final byte[] address = { 0x56, 0x34, 0x12, 0x5b, 0x02, 0x00 };
    private final byte[] crystalTrim = { 0x2a, 0x00 };
    private final byte[] userKey = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private final byte[] identityRoot = bytes(0x10, 16);
    private final byte[] encryptionRoot = bytes(0x40, 16);

    private final SecureRandom random = new SecureRandom();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean inBootloader;
    private boolean validated;
    private boolean transferring;
    private boolean complete;
    private byte[] challenge;
    private int pendingKey = -1;
    private int application = 1;

    public OtaTargetDevice(String address, String name) {
        super(address, name);
    }

    private static byte[] bytes(int first, int length) {
        byte[] value = new byte[length];
        for (int i = 0; i < length; i++) {
            value[i] = (byte) (first + i);
        }
        return value;
    }

    private static UUID uuid(BtSmartUuid id) {
        return id.getUuid();
    }

    /** Starts the device in its bootloader instead of its application. */
    public void startInBootloader() {
        inBootloader = true;
    }

    @Override
    public void turnOn() {
        offerServices();
        super.turnOn();
    }

    private void offerServices() {
        List<BluetoothGattCharacteristic> update = new ArrayList<BluetoothGattCharacteristic>();
        update.add(characteristic(uuid(inBootloader ? BtSmartUuid.OTAU_BOOTLOADER_CURRENT_APP
                : BtSmartUuid.OTAU_APPLICATION_CURRENT_APP), READ | WRITE));
        if (inBootloader) {
            update.add(characteristic(uuid(BtSmartUuid.OTAU_BOOTLOADER_VERSION), READ));
            update.add(characteristic(uuid(BtSmartUuid.OTAU_BOOTLOADER_TRANSFER_CONTROL), WRITE | NOTIFY));
            update.add(characteristic(uuid(BtSmartUuid.OTAU_BOOTLOADER_DATA_TRANSFER), READ | WRITE));
        } else {
            update.add(characteristic(uuid(BtSmartUuid.OTAU_APPLICATION_DATA_TRANSFER), READ | NOTIFY));
        }
        if (!inBootloader || bootloaderOffersCsKey) {
            update.add(characteristic(uuid(BtSmartUuid.OTAU_APPLICATION_READCSKEY), WRITE));
        }
        if (!inBootloader && offersCsBlock) {
            update.add(characteristic(uuid(BtSmartUuid.OTAU_APPLICATION_READCSBLOCK), WRITE));
        }
        setServices(service(uuid(BtSmartUuid.GATT_SERVICE),
                        characteristic(uuid(BtSmartUuid.SERVICE_CHANGED), BluetoothGattCharacteristic.PROPERTY_INDICATE)),
                service(uuid(inBootloader ? BtSmartUuid.OTAU_BOOTLOADER_SERVICE : BtSmartUuid.OTAU_APPLICATION_SERVICE),
                        update.toArray(new BluetoothGattCharacteristic[0])));
    }

    @Override
    protected byte[] scanRecord() {
        byte[] name = getDevice().getName().getBytes();
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    /** The key with the given id, as its CS block or key read gives it; null for an unknown id. */
    public byte[] key(int id) {
        switch (id) {
            case 0x0000:
                return new byte[] { (byte) buildId, (byte) (buildId >> 8) };
            case 0x0001:
                return address.clone();
            case 0x0002:
                return crystalTrim.clone();
            case 0x0004:
                return userKey.clone();
            case 0x0011:
                return identityRoot.clone();
            case 0x0012:
                return encryptionRoot.clone();
            default:
                return null;
        }
    }

    /** The image bytes received in the last transfer. */
    public byte[] received() {
        return received.toByteArray();
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isInBootloader() {
        return inBootloader;
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
        UUID id = characteristic.getUuid();
        if (id.equals(uuid(BtSmartUuid.OTAU_BOOTLOADER_VERSION))) {
            return new byte[] { (byte) bootloaderVersion };
        }
        if (id.equals(uuid(BtSmartUuid.OTAU_BOOTLOADER_CURRENT_APP))
                || id.equals(uuid(BtSmartUuid.OTAU_APPLICATION_CURRENT_APP))) {
            return new byte[] { (byte) application };
        }
        if (id.equals(uuid(BtSmartUuid.OTAU_BOOTLOADER_DATA_TRANSFER))) {
            if (pendingKey >= 0) {
                byte[] value = key(pendingKey);
                pendingKey = -1;
                return value;
            }
            challenge = new byte[16];
            random.nextBytes(challenge);
            return challenge.clone();
        }
        return null;
    }

    @Override
    protected int onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID id = characteristic.getUuid();
        int code = value.length >= 2 ? (value[0] & 0xff) | (value[1] & 0xff) << 8 : value[0] & 0xff;
        if (!inBootloader) {
            if (id.equals(uuid(BtSmartUuid.OTAU_APPLICATION_READCSKEY))
                    || id.equals(uuid(BtSmartUuid.OTAU_APPLICATION_READCSBLOCK))) {
                byte[] key = key(code);
                if (key == null) {
                    return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                }
                if (code == 0x0001 && id.equals(uuid(BtSmartUuid.OTAU_APPLICATION_READCSKEY))) {
                    reverse(key); // the application's key read gives the address most significant byte first
                }
                notifyValue(uuid(BtSmartUuid.OTAU_APPLICATION_SERVICE), uuid(BtSmartUuid.OTAU_APPLICATION_DATA_TRANSFER), key);
                return BluetoothGatt.GATT_SUCCESS;
            }
            if (id.equals(uuid(BtSmartUuid.OTAU_APPLICATION_CURRENT_APP)) && code == 0) {
                // restart in the bootloader
                inBootloader = true;
                validated = false;
                dropLink();
                offerServices();
                return BluetoothGatt.GATT_SUCCESS;
            }
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        if (id.equals(uuid(BtSmartUuid.OTAU_APPLICATION_READCSKEY))) {
            pendingKey = key(code) == null ? -1 : code;
            return pendingKey >= 0 ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        }
        if (id.equals(uuid(BtSmartUuid.OTAU_BOOTLOADER_CURRENT_APP))) {
            application = code;
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (id.equals(uuid(BtSmartUuid.OTAU_BOOTLOADER_DATA_TRANSFER))) {
            if (challenge != null && !validated) {
                validated = Arrays.equals(value, answer(challenge));
                challenge = null;
                return validated ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            }
            if (!transferring) {
                return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
            received.write(value, 0, value.length);
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (id.equals(uuid(BtSmartUuid.OTAU_BOOTLOADER_TRANSFER_CONTROL))) {
            if (requiresValidation && !validated) {
                return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            }
            byte status;
            if (code == 2) {
                received.reset();
                transferring = true;
                complete = false;
                status = STATUS_IN_PROGRESS;
            } else if (code == 4 && transferring) {
                transferring = false;
                complete = true;
                status = STATUS_COMPLETED;
            } else if (code == 6) {
                transferring = false;
                status = STATUS_ABORTED;
            } else {
                status = STATUS_FAILED;
            }
            notifyValue(uuid(BtSmartUuid.OTAU_BOOTLOADER_SERVICE), uuid(BtSmartUuid.OTAU_BOOTLOADER_TRANSFER_CONTROL),
                    new byte[] { status });
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }

    private static void reverse(byte[] value) {
        for (int i = 0, j = value.length - 1; i < j; i++, j--) {
            byte b = value[i];
            value[i] = value[j];
            value[j] = b;
        }
    }

    private byte[] answer(byte[] challenge) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sharedKey, "AES"));
            return cipher.doFinal(challenge);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
