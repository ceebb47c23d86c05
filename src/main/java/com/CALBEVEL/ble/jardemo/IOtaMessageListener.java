package com.CALBEVEL.ble.jardemo;

/**
 * What the update reports to its screen. ConnectionHandler, OtaMessageHandler and OtaUpdateManager
 * call it on the main thread.
 */
public interface IOtaMessageListener {
    /** 2 connected to an update service, 4 link lost, -1 no update service. */
    void onConnectionStateUpdate(int state);

    /** 15 bonding, 16 bonded, 17 not bonded. */
    void onBondStateUpdate(int state);

    void onReadCsBlock();

    /** The CS block is read: the update may restart the target in its bootloader. */
    void onOtauEnabled(boolean value);

    void onOtauStarted();

    void onBtAddressUpdate(String address);

    void onCrystalTrimUpdate(int value);

    void onIdentityRootUpdate(String value);

    void onEncryptionRootUpdate(String value);

    void onOtaStateUpdate(State.OtaState state);

    void onBootloaderVersionUpdate(String version);

    void onOtaTransferControlStatus(short status);

    void onCsBlockData(byte[] value);

    void onOtaMessageUpdate(int errorMessageId);

    void onOtaProgressUpdate(int progressValue, int totalNumber, int sendNumber);
}
