/*
 * Holds process-wide static state for a Bluetooth LE client: the current connection state, scan
 * state, OTA update step and which CS block is being read. Each enum constant carries an int code,
 * returned by its instance method valueOf(); this is a different method from the static
 * Enum.valueOf(String) lookup. The setters are package-private, so only classes in this package
 * can change the state, while the getters are public. Each stored state is null until its setter
 * is first called, so readers must handle null.
 */
package com.CALBEVEL.ble.jardemo;

public class State {
    public enum ConnectionState {
        STATE_INVALID(0),
        STATE_INIT(1),
        STATE_IDLE(2),
        STATE_CONNECTING(3),
        STATE_CONNECTED(4),
        STATE_DISCONNECTING(5),
        STATE_CANCEL_CONNECTING(6);
        private final int index;

        ConnectionState(int i) {
            index = i;
        }

        /**
         * Returns the int code given in the constant's declaration; for this enum the code equals
         * the ordinal, so STATE_CONNECTED gives 4.
         */
        public int valueOf() {
            return index;
        }
    }

    /**
     * A single static value shared by every caller in the process, so only one connection state is
     * tracked at a time.
     */
    private static ConnectionState mConnectionState;

    static void setState(ConnectionState state) {
        mConnectionState = state;
    }

    public static ConnectionState getState() {
        return mConnectionState;
    }

    public enum ScanState {
        STATE_SCAN_IDLE(0),
        STATE_SCAN_SCANNING(1),
        STATE_SCAN_CANCEL(2);
        private final int index;

        ScanState(int i) {
            index = i;
        }

        public int valueOf() {
            return index;
        }
    }

    private static ScanState mScanState;

    static void setScanState(ScanState state) {
        mScanState = state;
    }

    public static ScanState getScanState() {
        return mScanState;
    }

    public enum OtaState {
        STATE_OTA_IDLE(0),
        // Init
        STATE_OTA_INIT_READ_DATABASE(1),
        STATE_OTA_INIT_READ_VERSION(2),
        STATE_OTA_INIT_CONFIGURING_CCD(3),
        STATE_OTA_INIT_READ_BT_ADDRESS(4),
        STATE_OTA_INIT_READ_XTAL_TRIM(5),
        STATE_OTA_INIT_READ_CHALLENGE(6),
        STATE_OTA_INIT_READ_CURRENT_APP(7),
        STATE_OTA_INIT_SET_CURRENT_APP(8),

        // Data transfer
        STATE_OTA_DATA_TRANSFER(9),
        STATE_OTA_PAUSE_DATA_TRANSFER(10),
        STATE_OTA_RESET_TRANSFER_CTRL(11),
        STATE_OTA_ABORT_DATA_TRANSFER(12),

        // General Control
        STATE_OTA_SET_MODE(13),
        STATE_OTA_SET_CURRENT_APP(14),
        STATE_OTA_GET_CURRENT_APP(15),
        STATE_OTA_WRITE_RESPONSE(16),

        // Transfer Control
        STATE_OTA_SET_TRANSFER_CTRL(17),
        STATE_OTA_SET_TRANSFER_COMPLETE(18),

        // CS block
        STATE_OTA_INIT_READ_IDENTITY_ROOT(19),
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT(20),
        STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL(21),
        STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL(22),
        STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL(23),
        STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL(24),
        STATE_OTA_INIT_READ_CS_BLOCK(25);

        private final int index;

        OtaState(int i) {
            index = i;
        }

        /**
         * As in the other enums, the code matches the ordinal, running from 0 for STATE_OTA_IDLE
         * to 25 for STATE_OTA_INIT_READ_CS_BLOCK.
         */
        public int valueOf() {
            return index;
        }
    }

    private static OtaState mOtaState;

    static void setOtaState(OtaState state) {
        mOtaState = state;
    }

    public static OtaState getOtaState() {
        return mOtaState;
    }

    /**
     * Unlike the other enums, these codes are not the ordinals: in declaration order they are
     * 0x0000, 0x0001, 0x0002, 0x0004, 0x0011 and 0x0012.
     */
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(0x0000),
        READ_CS_BLOCK_BT_ADDRESS(0x0001),
        READ_CS_BLOCK_XLST(0x0002),
        READ_CS_USER_KEY(0x0004),
        READ_CS_BLOCK_IDENTITY_ROOT(0x0011),
        READ_CS_BLOCK_ENCRYPTION_ROOT(0x0012);
        private int index;

        ReadCsBlockState(int i) {
            index = i;
        }

        public int valueOf() {
            return index;
        }

        /**
         * Steps by declaration order, not by code: READ_CS_BLOCK_BT_ADDRESS (0x0001) is followed
         * by READ_CS_BLOCK_XLST (0x0002), and READ_CS_BLOCK_XLST by READ_CS_USER_KEY (0x0004). The
         * last constant, READ_CS_BLOCK_ENCRYPTION_ROOT, returns null, which marks the end of the
         * sequence. Reordering the constants changes this sequence.
         */
        public ReadCsBlockState getNext() {
            return this.ordinal() < values().length - 1 ? values()[this.ordinal() + 1] : null;
        }
    }

    private static ReadCsBlockState mReadCsBlockState;

    static void setReadCsBlockState(ReadCsBlockState state) {
        mReadCsBlockState = state;
    }

    public static ReadCsBlockState getReadCsBlockState() {
        return mReadCsBlockState;
    }

}
