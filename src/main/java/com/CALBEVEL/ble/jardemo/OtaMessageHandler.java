/*
 * Turns incoming Android messages about an over-the-air update into state changes and listener
 * callbacks, all on the main thread. Each message carries an int under "CLIENTREQUESTID" and, for
 * value reads, a byte array under "CVALUE". The message's what code picks the kind of event: 11
 * moves the global OtaState to a new step, 3 reads the value under the current state, 5 passes on
 * a message code, and 12 to 15 report fixed states or codes. State changes are kept in the static
 * State holder, so a read value only makes sense if an earlier what-11 message set the matching
 * state. The listener and the follow-up actions, such as further reads and sending the next image
 * chunk, come from the OtaUpdateManager singleton.
 */
package com.CALBEVEL.ble.jardemo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Owns one SmHandler, built by the constructor, which every caller reaches through getHandler.
 */
class OtaMessageHandler  {

    /**
     * Static nested class, so it holds no reference to an outer OtaMessageHandler. Everything it
     * needs is looked up again for each message from the OtaUpdateManager singleton and the static
     * State.
     */
    private static class SmHandler extends Handler {
        /**
         * Create a new Handler running on the given <var>looper</var>.
         */
        private SmHandler(Looper looper) {
            super(looper);
        }

        /**
         * Dispatches OTA messages by message type and client request id, updates the OTA state
         * and forwards the results to the listener of the OtaUpdateManager.
         */
        @Override
        public final void handleMessage(Message msg) {


            // A new weak reference is built for each message. Each later use calls get() again and
            // checks it for null before calling into the manager.
            final WeakReference<OtaUpdateManager>  OtaManagerweakRef =
                    new WeakReference<OtaUpdateManager>(OtaUpdateManager.getInstance());
            // Stays null when there is no manager, and then every listener callback below is
            // skipped.
            IOtaMessageListener listener = null;
            if(OtaManagerweakRef.get() != null){
                listener = OtaManagerweakRef.get().getListener();
            }

            // Bundle.getInt gives 0 when the key is missing, so a message without a request id
            // takes the default or unmatched paths.
            int requestId = msg.getData().getInt("CLIENTREQUESTID");

            switch (msg.what) {
                // A value read has arrived. The request id switch runs first, then the state chain
                // after it runs for every request id. None of this runs without a listener.
                case 3:
                    if(listener != null) {
                        switch (requestId) {
                            // The states checked here are the _FROM_BL ones, set by what-11
                            // messages with request ids 21 to 24.
                            case 9:
                                if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL) {
                                    byte[] value = msg.getData().getByteArray("CVALUE");
                                    String deviceBdAddr = "";
                                    // the bootloader delivers the address in reverse byte order
                                    for(int i = value.length - 1; i >= 0; --i) {
                                        // Upper-case hex with a colon after each byte. A negative
                                        // byte still prints as two digits, for example -1 gives
                                        // "FF". For {0x11, 0x22, 0x33} the loop builds
                                        // "33:22:11:".
                                        deviceBdAddr += String.format("%02X:", value[i]);
                                    }
                                    // Drops the trailing colon, so "33:22:11:" becomes "33:22:11".
                                    deviceBdAddr = deviceBdAddr.substring(0, deviceBdAddr.length()-1);

                                    listener.onBtAddressUpdate(deviceBdAddr);
                                }
                                else if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL) {
                                    byte[] value = msg.getData().getByteArray("CVALUE");

                                    // Only the first byte is passed on, as a signed byte.
                                    listener.onCrystalTrimUpdate(value[0]);
                                }
                                else if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL) {
                                    byte[] value = msg.getData().getByteArray("CVALUE");
                                    String identityRoot = "";
                                    for(byte b: value) {
                                        // Lower-case hex with no separators, for example {0x0A,
                                        // (byte) 0xFF} gives "0aff".
                                        identityRoot += String.format("%02x", b);
                                    }

                                    listener.onIdentityRootUpdate(identityRoot);
                                }
                                else if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL) {
                                    byte[] value = msg.getData().getByteArray("CVALUE");
                                    String encryptionRoot = "";
                                    for(byte b: value) {
                                        encryptionRoot +=String.format("%02x", b);
                                    }

                                    listener.onEncryptionRootUpdate(encryptionRoot);
                                }
                                else {
                                    // any other state: the value is a challenge that is answered with its encrypted form
                                    State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
                                    listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
                                    byte[] value = msg.getData().getByteArray("CVALUE");
                                    // Nothing is written back when the value or the manager is
                                    // missing. The state change and the listener update above have
                                    // already happened by then.
                                    if(value != null && OtaManagerweakRef.get() != null) {
                                        // If encryption returns null, the result is dropped and
                                        // nothing is written.
                                        byte[] challengeResponseKey = OtaManagerweakRef.get().encryptData(value);
                                        if(challengeResponseKey != null) {
                                            OtaManagerweakRef.get().writeDataTransferCharacteristic(challengeResponseKey);
                                        }
                                    }
                                }
                                break;
                            case 11:
                                byte[] version = msg.getData().getByteArray("CVALUE");

                                // Shown unsigned, so a raw 0xFF is "255".
                                listener.onBootloaderVersionUpdate(String.format("%d", version[0] & 0xFF));
                                break;
                            case 25:
                                byte[] controlPointStatus = msg.getData().getByteArray("CVALUE");

                                // Passes on only the first status byte, as a signed value.
                                listener.onOtaTransferControlStatus(controlPointStatus[0]);
                                break;
                        }
                        // This chain runs after the switch above whatever the request id was. It
                        // uses the non-_FROM_BL states, which come from what-11 request ids 3 to 6
                        // and 20. If one of these states is still set, a version or status read
                        // also fires one of these callbacks.
                        if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS) {
                            byte[] value = msg.getData().getByteArray("CVALUE");
                            String deviceBdAddr = "";
                            for(byte b: value) {
                                // Unlike the _FROM_BL branch, the bytes keep the order they were
                                // received in, so {0x11, 0x22} becomes "11:22:" and then "11:22".
                                deviceBdAddr += String.format("%02X:", b);
                            }
                            deviceBdAddr = deviceBdAddr.substring(0, deviceBdAddr.length()-1);

                            listener.onBtAddressUpdate(deviceBdAddr);
                        }
                        else if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM) {
                            byte[] value = msg.getData().getByteArray("CVALUE");

                            listener.onCrystalTrimUpdate(value[0]);
                        }
                        else if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT) {
                            byte[] value = msg.getData().getByteArray("CVALUE");
                            String identityRoot = "";
                            for(byte b: value) {
                                identityRoot += String.format("%02x", b);
                            }

                            listener.onIdentityRootUpdate(identityRoot);
                        }
                        else if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT) {
                            byte[] value = msg.getData().getByteArray("CVALUE");
                            String encryptionRoot = "";
                            for(byte b: value) {
                                encryptionRoot +=String.format("%02x", b);
                            }

                            listener.onEncryptionRootUpdate(encryptionRoot);
                        }
                        else if(State.getOtaState() ==  State.OtaState.STATE_OTA_INIT_READ_CS_BLOCK) {
                            byte[] value = msg.getData().getByteArray("CVALUE");

                            // The raw bytes go to the listener without any formatting.
                            listener.onCsBlockData(value);
                        }
                    }
                    break;
                // Codes 12 and 13 both lead to the same state. The state is set before the
                // listener is told, so a listener that reads State sees the new value.
                case 12:
                    State.setOtaState(State.OtaState.STATE_OTA_INIT_CONFIGURING_CCD);

                    if(listener != null) {
                        listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_CONFIGURING_CCD);
                    }
                    break;

                case 13:
                    State.setOtaState(State.OtaState.STATE_OTA_INIT_CONFIGURING_CCD);

                    if(listener != null) {
                        listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_CONFIGURING_CCD);
                    }
                    break;
                // Codes 14 and 15 change no state and only pass on fixed message codes 9 and 10.
                case 14:
                    if(listener != null) {
                        listener.onOtaMessageUpdate(9);
                    }
                    break;

                case 15:
                    if(listener != null) {
                        listener.onOtaMessageUpdate(10);
                    }
                    break;
                // Each request id moves the OTA state to a step. Most cases set the state first
                // and then notify the listener, so the next what-3 value is read under the new
                // state.
                case 11:

                    switch(requestId) {

                        case 3:

                             State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);

                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
                            }

                            break;
                        case 4:

                             State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);

                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
                            }

                            break;
                        case 5:
                             State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);

                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
                            }

                            break;
                        case 6:

                             State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
                            }

                            break;
                        case 7:

                             State.setOtaState(State.OtaState.STATE_OTA_SET_MODE);

                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
                            }

                            break;
                        // Unlike the other cases, the listener is told before State is updated.
                        // The follow-up reads and onOtauStarted depend on the manager still being
                        // there.
                        case 10:
                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_WRITE_RESPONSE);
                            }
                            State.setOtaState(State.OtaState.STATE_OTA_WRITE_RESPONSE);
                            if(OtaManagerweakRef.get() != null) {
                                OtaManagerweakRef.get().registerBootloaderTransferControlNotification();
                                OtaManagerweakRef.get().readBootloadVersion();
                                // The first arguments 21 to 24 are the same numbers as the request
                                // ids below that set the _FROM_BL states. Each call is followed by
                                // a read of the data transfer characteristic, in a fixed order.
                                if(OtaManagerweakRef.get().getReadCskeyFromBootloader()) {
                                    OtaManagerweakRef.get().readCSKeysFromBootloaderService(21, 1);
                                    OtaManagerweakRef.get().readDataTransferCharacteristic();
                                    OtaManagerweakRef.get().readCSKeysFromBootloaderService(22, 2);
                                    OtaManagerweakRef.get().readDataTransferCharacteristic();
                                    OtaManagerweakRef.get().readCSKeysFromBootloaderService(23, 17);
                                    OtaManagerweakRef.get().readDataTransferCharacteristic();
                                    OtaManagerweakRef.get().readCSKeysFromBootloaderService(24, 18);
                                    OtaManagerweakRef.get().readDataTransferCharacteristic();
                                }
                                // Called only when the manager is there, after all the follow-up
                                // requests above have been issued.
                                if(listener != null) {
                                    listener.onOtauStarted();
                                }
                            }
                            break;
                        case 12:
                             State.setOtaState(State.OtaState.STATE_OTA_SET_CURRENT_APP);
                            if(listener != null) {

                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
                            }
                            break;
                        // Request ids 14 and 15 both move to the data transfer state.
                        case 14:
                        case 15:
                             State.setOtaState(State.OtaState.STATE_OTA_DATA_TRANSFER);
                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_DATA_TRANSFER);
                            }
                            break;
                        // Each message with this id updates the progress, increments the counter
                        // and sends the next image chunk. The chunk loop therefore goes on as long
                        // as these messages keep coming and the manager exists. No listener state
                        // update is sent here.
                        case 16:
                             State.setOtaState(State.OtaState.STATE_OTA_DATA_TRANSFER);
                             if(OtaManagerweakRef.get() != null) {
                                 OtaManagerweakRef.get().updateProgressbar();


                                OtaManagerweakRef.get().increment();
                                OtaManagerweakRef.get().sendNextImageChunk();
                            }
                            else {
                                 // With no manager the loop stops here, and only this log line
                                 // records it.
                                 Log.d("OtaMessageeHander", "OtaManager weak ref is null !!");
                            }
                            break;
                        case 17:
                             // The progress bar is updated one last time, and the listener then
                             // gets the completion state.
                             State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                             if(OtaManagerweakRef.get() != null) {
                                 OtaManagerweakRef.get().updateProgressbar();
                            }
                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                            }
                            break;
                        case 18:
                            // The sent counter is reset before the pause state is published.
                            if(OtaManagerweakRef.get() != null) {
                                OtaManagerweakRef.get().resetSentNum();
                            }

                            State.setOtaState(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
                            if(listener != null) {
                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
                            }
                            break;
                        case 19:
                            // As with a pause, the sent counter is reset before the abort state is
                            // published.
                            if(OtaManagerweakRef.get() != null) {
                                OtaManagerweakRef.get().resetSentNum();
                            }

                            State.setOtaState(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                            if(listener != null) {

                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                            }
                            break;
                        case 20:
                            // Sets the state in which the next what-3 value is passed on as raw CS
                            // block bytes.
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_CS_BLOCK);

                            if(listener != null) {

                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CS_BLOCK);
                            }
                            break;
                        case 21:
                             // Request ids 21 to 24 set the _FROM_BL states. A later what-3 value
                             // with request id 9 is then read as the address, crystal trim,
                             // identity root or encryption root.
                             State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);

                            if(listener != null) {

                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
                            }
                            break;
                        case 22:
                             State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);

                            if(listener != null) {

                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
                            }
                            break;
                        case 23:
                             State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);

                            if(listener != null) {

                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
                            }
                            break;
                        case 24:
                             State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);

                            if(listener != null) {

                                listener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
                            }
                            break;
                    }
                    break;
                // Known request ids are mapped to listener message codes, for example 7 to 6, and 9
                // and 10 (the challenge and its answer) to 5. Any other id, including 0 for a
                // missing id, is forwarded unchanged.
                case 5:

                    switch(requestId) {
                        case 3:
                             if(listener != null) {
                                listener.onOtaMessageUpdate(1);
                            }
                             break;
                        case 4:

                             if(listener != null) {
                                listener.onOtaMessageUpdate(2);
                            }
                            break;
                        case 5:

                             if(listener != null) {
                                listener.onOtaMessageUpdate(3);
                            }
                            break;
                        case 6:

                             if(listener != null) {
                                listener.onOtaMessageUpdate(4);
                            }
                            break;
                        case 7:

                             if(listener != null) {
                                listener.onOtaMessageUpdate(6);
                            }
                            break;
                        case 8:

                             if(listener != null) {
                                listener.onOtaMessageUpdate(8);
                            }
                            break;
                        case 9:
                        case 10:

                             if(listener != null) {
                                listener.onOtaMessageUpdate(5);
                            }
                            break;
                        case 16:

                             if(listener != null) {
                                listener.onOtaMessageUpdate(7);
                            }
                            break;
                        // Unmatched ids, including 0 when the id is missing, reach the listener as
                        // they are.
                        default:

                             if(listener != null) {
                                listener.onOtaMessageUpdate(requestId);
                            }
                            break;
                    }
                    break;
            }
        }

    }



    /**
     * Stores the handler in the field and also returns it. The constructor uses only the stored
     * field.
     */
    private SmHandler initStateMachine(Looper looper) {
        mSmHandler = new SmHandler(looper);
        return mSmHandler;
    }

    /**
     * Binds the handler to the main looper, so handleMessage and every listener callback it makes
     * run on the main thread. The name argument is not read.
     */
    protected OtaMessageHandler(String name) {

        Looper looper = Looper.getMainLooper();
         initStateMachine(looper);

    }

    /**
     * Callers post or send their OTA messages to this handler. It is set once in the constructor,
     * so it is never null afterwards.
     */
    public final Handler getHandler() {
        return mSmHandler;
    }


    /**
     * Assigned only through initStateMachine during construction.
     */
    private SmHandler mSmHandler;



}
