/*
 * Stand-in for outside code that can't be had: the Bluetooth Smart service library of the update
 * target's chip maker. Only BtSmartUuid is used here: the UUIDs of the services and characteristics
 * that the firmware update talks to (the values are this project's own; the update target stand-in
 * offers the same).
 */
package com.csr.btsmart;

import java.util.UUID;

public class BtSmartService {
    public enum BtSmartUuid {
        GATT_SERVICE("00001801-0000-1000-8000-00805f9b34fb"),
        SERVICE_CHANGED("00002a05-0000-1000-8000-00805f9b34fb"),
        CLIENT_CHARACTERISTIC_CONFIG("00002902-0000-1000-8000-00805f9b34fb"),
        OTAU_APPLICATION_SERVICE("7a3c0001-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_APPLICATION_CURRENT_APP("7a3c0002-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_APPLICATION_READCSKEY("7a3c0003-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_APPLICATION_DATA_TRANSFER("7a3c0004-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_APPLICATION_READCSBLOCK("7a3c0005-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_BOOTLOADER_SERVICE("7a3c0101-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_BOOTLOADER_VERSION("7a3c0102-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_BOOTLOADER_CURRENT_APP("7a3c0103-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_BOOTLOADER_TRANSFER_CONTROL("7a3c0104-5b1e-4c8d-9e2f-6d4a0b1c2e3f"),
        OTAU_BOOTLOADER_DATA_TRANSFER("7a3c0105-5b1e-4c8d-9e2f-6d4a0b1c2e3f");

        private final UUID uuid;

        BtSmartUuid(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return uuid;
        }
    }
}
