/*
 * Runs one update session at a time with a target over GATT. connect starts the link, and the
 * platform callbacks are reposted to the main looper. Requests go into a queue and only one is
 * outstanding at a time. Each result goes to OtaMessageHandler as a message code (3 read or
 * notified, 11 written, 12/13 notify/indicate set, 5 failed), with the request's client id.
 * Service lists, link loss and bond changes go to ConnectionHandler instead. For the image
 * transfer, setImageData must come before sendNextImageChunk, and increment must follow each
 * chunk's write so that the next call moves on.
 */
package com.CALBEVEL.ble.jardemo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.csr.btsmart.BtSmartService.BtSmartUuid;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Talks to the update target over GATT, one request at a time, and turns its answers into the
 * messages that ConnectionHandler and OtaMessageHandler handle. Every request carries a client
 * request id that comes back with its result.
 */
public class OtaUpdateManager {
    /** A user key configuration in the shared storage folder, used in place of the bundled one. */
    public static final String USER_KEYS_CONFIGURATION =
            Environment.getExternalStorageDirectory().getPath() + "/userkey";

    private static final String TAG = "OtaUpdateManager";
    /** The most bytes one write to the data transfer characteristic carries. */
    private static final int CHUNK_SIZE = 20;
    /**
     * Single-byte values written to the transfer control characteristic by
     * setTransferControlInProgress, sendNextImageChunk and cancelDownload.
     */
    private static final byte TRANSFER_CONTROL_IN_PROGRESS = 2;
    private static final byte TRANSFER_CONTROL_COMPLETE = 4;
    private static final byte TRANSFER_CONTROL_ABORT = 6;
    /** The AES-128 key that the host and the target's bootloader share for host validation. */
    private static final byte[] SHARED_KEY = {
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };

    /**
     * Request kinds: start handles DISCOVER, READ and WRITE directly, and any other kind (NOTIFY,
     * INDICATE) goes down the descriptor path.
     */
    private static final int DISCOVER = 0;
    private static final int READ = 1;
    private static final int WRITE = 2;
    private static final int NOTIFY = 3;
    private static final int INDICATE = 4;

    /**
     * Null until initialize runs, so getInstance returns null before then.
     */
    private static OtaUpdateManager sInstance;

    /**
     * Gets the service list (2), link loss (4) and bond changes (15 to 17), while mOtaHandler gets
     * every request result and notification.
     */
    private final ConnectionHandler mConnectionHandler;
    private final Handler mOtaHandler;
    /**
     * Every GATT callback is reposted here, so the queue fields below are touched only on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending requests in order; only the discovery request is put at the head.
     */
    private final LinkedList<Request> mRequests = new LinkedList<Request>();
    /**
     * Cleared by connect(device, listener), filled by addMergedCskeyItem, and written into the
     * image by setImageData.
     */
    private final ArrayList<CskeyItem> mMergedCskeyList = new ArrayList<CskeyItem>();

    private Context mContext;
    private Context mReceiverContext;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private IOtaMessageListener mListener;
    /**
     * Non-null while a started request waits for its callback; next starts nothing until it is
     * cleared.
     */
    private Request mCurrentRequest;
    private boolean mCsBlockSupported;
    private boolean mReadCskeyFromBootloader;
    private boolean mHostValidation;
    private int mRemoteDeviceMode;
    private ArrayList<CskeyItem> mCskeyList;
    /**
     * Merged copy of the image; mSentNum counts bytes confirmed through increment, and
     * mLastChunkSize is the size of the chunk last queued.
     */
    private byte[] mImage;
    private int mSentNum;
    private int mLastChunkSize;
    private boolean mCancelled;

    private OtaUpdateManager() {
        mConnectionHandler = new ConnectionHandler("ConnectionHandler");
        mOtaHandler = new OtaMessageHandler("OtaMessageHandler").getHandler();
    }

    /** Makes the manager, once, on the main thread; listens for the target's bond changes. */
    public static void initialize(Context context) {
        // A later call keeps the same instance and only re-registers the receiver if the
        // application context differs.
        if (sInstance == null) {
            sInstance = new OtaUpdateManager();
        }
        sInstance.register(context.getApplicationContext());
    }

    public static OtaUpdateManager getInstance() {
        return sInstance;
    }

    private void register(Context context) {
        mContext = context;
        // Same context: nothing to do, so the receiver is never registered twice; a new context
        // first drops the old registration.
        if (mReceiverContext != context) {
            unregister();
            context.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            mReceiverContext = context;
        }
    }

    private void unregister() {
        if (mReceiverContext != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the field is cleared either way.
            try {
                mReceiverContext.unregisterReceiver(mBondReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "bond receiver was not registered");
            }
            mReceiverContext = null;
        }
    }

    /** Closes the link and stops listening for bond changes. */
    public void destroy(Context context) {
        disconnect();
        unregister();
    }

    public IOtaMessageListener getListener() {
        return mListener;
    }

    /** Starts an update session with the target: the CS block is read from its build id on. */
    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        mDevice = device;
        mListener = listener;
        // Keys merged in an earlier session must not reach this session's image.
        mMergedCskeyList.clear();
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);
        State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
        connect();
    }

    /** Connects again to the target of the session. */
    public void connect() {
        if (mDevice != null) {
            // Closing the earlier link first sets mGatt to the new object, so late callbacks from
            // the old one fail the gatt == mGatt checks.
            disconnect();
            mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        }
    }

    public void disconnect() {
        // Pending requests are dropped without any failure message.
        mRequests.clear();
        mCurrentRequest = null;
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    public boolean getCsBlockSupported() {
        return mCsBlockSupported;
    }

    public void setCsBlockSupported(boolean supported) {
        mCsBlockSupported = supported;
    }

    public boolean getReadCskeyFromBootloader() {
        return mReadCskeyFromBootloader;
    }

    public void setReadCskeyFromBootloader(boolean supported) {
        mReadCskeyFromBootloader = supported;
    }

    public boolean getHostValidation() {
        return mHostValidation;
    }

    public void setHostValidation(boolean hostValidation) {
        mHostValidation = hostValidation;
    }

    /** 1 application, 2 bootloader. */
    public void setRemoteDeviceMode(int mode) {
        mRemoteDeviceMode = mode;
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return mCskeyList;
    }

    public void setCskeyList(ArrayList<CskeyItem> list) {
        mCskeyList = list;
    }

    public void addMergedCskeyItem(CskeyItem item) {
        mMergedCskeyList.add(item);
    }

    public void registerServiceChangedIndication() {
        submit(new Request(1, INDICATE, BtSmartUuid.GATT_SERVICE, BtSmartUuid.SERVICE_CHANGED, null));
    }

    public void registerDataTransferNotification(UUID service) {
        // The bootloader service gets its own data transfer characteristic; any other service gets
        // the application's.
        BtSmartUuid dataTransfer = BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid().equals(service)
                ? BtSmartUuid.OTAU_BOOTLOADER_DATA_TRANSFER : BtSmartUuid.OTAU_APPLICATION_DATA_TRANSFER;
        submit(new Request(2, NOTIFY, service, dataTransfer.getUuid(), null));
    }

    /** Asks the application for a CS key; it notifies the key's bytes on data transfer. */
    public void readCSKeys(int requestId, int key) {
        // The key goes out low byte first, e.g. key 0x0102 becomes {0x02, 0x01}.
        submit(new Request(requestId, WRITE, BtSmartUuid.OTAU_APPLICATION_SERVICE,
                BtSmartUuid.OTAU_APPLICATION_READCSKEY, littleEndian16(key)));
    }

    /** Asks the application to restart in its bootloader. */
    public void enableOTAMode() {
        submit(new Request(7, WRITE, BtSmartUuid.OTAU_APPLICATION_SERVICE,
                BtSmartUuid.OTAU_APPLICATION_CURRENT_APP, new byte[] { 0 }));
    }

    public void registerBootloaderTransferControlNotification() {
        submit(new Request(8, NOTIFY, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                BtSmartUuid.OTAU_BOOTLOADER_TRANSFER_CONTROL, null));
    }

    public void readDataTransferCharacteristic() {
        submit(new Request(9, READ, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                BtSmartUuid.OTAU_BOOTLOADER_DATA_TRANSFER, null));
    }

    public void writeDataTransferCharacteristic(byte[] value) {
        submit(new Request(10, WRITE, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                BtSmartUuid.OTAU_BOOTLOADER_DATA_TRANSFER, value));
    }

    public void readBootloadVersion() {
        submit(new Request(11, READ, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                BtSmartUuid.OTAU_BOOTLOADER_VERSION, null));
    }

    public void setApplicationOnChip(int application) {
        submit(new Request(12, WRITE, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                BtSmartUuid.OTAU_BOOTLOADER_CURRENT_APP, new byte[] { (byte) application }));
    }

    public void setTransferControlInProgress() {
        submit(new Request(14, WRITE, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                BtSmartUuid.OTAU_BOOTLOADER_TRANSFER_CONTROL, new byte[] { TRANSFER_CONTROL_IN_PROGRESS }));
    }

    public void cancelDownload() {
        // Set before the abort is queued so that sendNextImageChunk queues no more chunks until
        // setImageData runs again.
        mCancelled = true;
        submit(new Request(19, WRITE, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                BtSmartUuid.OTAU_BOOTLOADER_TRANSFER_CONTROL, new byte[] { TRANSFER_CONTROL_ABORT }));
    }

    /** Asks the application for the CS block of the current read state; past the last, reports OTA enabled. */
    public void readNextCsBlock() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        // A null state means no block is left: OTA enabled is reported at once, with no request.
        // mListener must already be set by connect(device, listener).
        if (state == null) {
            mListener.onOtauEnabled(true);
        } else {
            submit(new Request(20, WRITE, BtSmartUuid.OTAU_APPLICATION_SERVICE,
                    BtSmartUuid.OTAU_APPLICATION_READCSBLOCK, littleEndian16(state.valueOf())));
        }
    }

    public void setNextReadCsBlockState() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        // A null state stays null.
        if (state != null) {
            State.setReadCsBlockState(state.getNext());
        }
    }

    /** Asks the bootloader for a CS key; the next data transfer read gives its bytes. */
    public void readCSKeysFromBootloaderService(int requestId, int key) {
        // The characteristic is looked up in the bootloader service; if that service lacks it,
        // start fails with 14.
        submit(new Request(requestId, WRITE, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                BtSmartUuid.OTAU_APPLICATION_READCSKEY, littleEndian16(key)));
    }

    /**
     * Keeps a copy of the image with every merged CS key written at its offset. False when the
     * image is empty or a key does not fit in it.
     */
    public boolean setImageData(byte[] image, String btAddress, int crystalTrim, String identityRoot,
            String encryptionRoot) {
        // On any false return, the earlier image and counters are left as they were.
        if (image == null || image.length == 0) {
            return false;
        }
        // The caller's array is not written. Example: in a 100-byte image, a key at offset 96 with
        // 4 bytes fits (96 + 4 = 100), while 5 bytes would end at 101 and fail.
        byte[] merged = image.clone();
        for (CskeyItem item : mMergedCskeyList) {
            // value is null when the key's length is 0 or less, so such a key rejects the whole
            // image.
            if (item.value == null || item.offset < 0 || item.offset + item.value.length > merged.length) {
                return false;
            }
            System.arraycopy(item.value, 0, merged, item.offset, item.value.length);
        }
        mImage = merged;
        // The counters and the cancel flag are reset, so a cancelled transfer can be started over.
        mSentNum = 0;
        mLastChunkSize = 0;
        mCancelled = false;
        return true;
    }

    /** Writes the next chunk of the image; when all is sent, marks the transfer complete. */
    public void sendNextImageChunk() {
        // Nothing is sent before setImageData or after cancelDownload.
        if (mImage == null || mCancelled) {
            return;
        }
        if (mSentNum < mImage.length) {
            // Example: a 45-byte image goes out as 20, 20 and 5 bytes. mSentNum moves only in
            // increment, so calling this again without increment resends the same chunk.
            mLastChunkSize = Math.min(CHUNK_SIZE, mImage.length - mSentNum);
            submit(new Request(16, WRITE, BtSmartUuid.OTAU_BOOTLOADER_SERVICE, BtSmartUuid.OTAU_BOOTLOADER_DATA_TRANSFER,
                    Arrays.copyOfRange(mImage, mSentNum, mSentNum + mLastChunkSize)));
        } else {
            // Once every byte is counted, each further call writes the complete value again.
            submit(new Request(17, WRITE, BtSmartUuid.OTAU_BOOTLOADER_SERVICE,
                    BtSmartUuid.OTAU_BOOTLOADER_TRANSFER_CONTROL, new byte[] { TRANSFER_CONTROL_COMPLETE }));
        }
    }

    public void updateProgressbar() {
        if (mImage != null && mListener != null) {
            // Integer percent, e.g. 40 of 45 bytes gives 4000 / 45 = 88.
            mListener.onOtaProgressUpdate(mSentNum * 100 / mImage.length, mImage.length, mSentNum);
        }
    }

    /** Counts the chunk just written as sent. */
    public void increment() {
        // Each call adds the last chunk size again, so it belongs once after each chunk's write
        // result.
        mSentNum += mLastChunkSize;
    }

    public void resetSentNum() {
        // mLastChunkSize is kept, so an increment after this adds the old chunk's size.
        mSentNum = 0;
    }

    /** The answer to the bootloader's challenge: AES-128 of it under the shared key, or null. */
    public byte[] encryptData(byte[] challenge) {
        try {
            // With ECB and no padding, a challenge whose length is not a multiple of 16 bytes
            // makes doFinal throw IllegalBlockSizeException, a GeneralSecurityException, so the
            // result is null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SHARED_KEY, "AES"));
            return cipher.doFinal(challenge);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "cannot answer the challenge", e);
            return null;
        }
    }

    private static byte[] littleEndian16(int value) {
        // Only the low 16 bits are kept, e.g. 0x1234 becomes {0x34, 0x12}.
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    // GATT requests, one at a time

    private static final class Request {
        /**
         * Comes back under CLIENTREQUESTID with the request's result or failure.
         */
        final int id;
        final int type;
        final UUID service;
        final UUID characteristic;
        final byte[] value;

        Request(int id, int type, UUID service, UUID characteristic, byte[] value) {
            this.id = id;
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }

        Request(int id, int type, BtSmartUuid service, BtSmartUuid characteristic, byte[] value) {
            this(id, type, service.getUuid(), characteristic.getUuid(), value);
        }
    }

    private void submit(Request request) {
        // Starts the request at once only when none is outstanding; otherwise complete starts it
        // later through next.
        mRequests.add(request);
        if (mCurrentRequest == null) {
            next();
        }
    }

    private void next() {
        // The loop lets a request that fails to start report at once, with the next one tried in
        // the same call.
        while (mCurrentRequest == null && !mRequests.isEmpty()) {
            // With no link, every pending request is dropped and no message is sent.
            if (mGatt == null) {
                mRequests.clear();
                return;
            }
            Request request = mRequests.poll();
            int failure = start(request);
            if (failure == 0) {
                mCurrentRequest = request;
            } else {
                // The failure code goes out with the request's id and no value.
                sendOtaMessage(failure, request.id, null);
            }
        }
    }

    /** Starts a request: 0, or the message of its failure (5 refused, 14 no characteristic, 15 no service). */
    private int start(Request request) {
        if (request.type == DISCOVER) {
            // A discovery request carries no service or characteristic.
            return mGatt.discoverServices() ? 0 : 5;
        }
        BluetoothGattService service = mGatt.getService(request.service);
        if (service == null) {
            return 15;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(request.characteristic);
        if (characteristic == null) {
            return 14;
        }
        if (request.type == READ) {
            return mGatt.readCharacteristic(characteristic) ? 0 : 5;
        }
        if (request.type == WRITE) {
            // The value is set on the characteristic object right before the write that sends it.
            characteristic.setValue(request.value);
            return mGatt.writeCharacteristic(characteristic) ? 0 : 5;
        }
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid());
        // Notify and indicate need both the local enable and a write to the client configuration
        // descriptor; a missing descriptor counts as refused (5).
        if (descriptor == null || !mGatt.setCharacteristicNotification(characteristic, true)) {
            return 5;
        }
        descriptor.setValue(request.type == NOTIFY ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        return mGatt.writeDescriptor(descriptor) ? 0 : 5;
    }

    /** The current request is done: its message goes out, then the next request starts. */
    private void complete(boolean success, int what, byte[] value) {
        // Cleared before next runs, which starts nothing while a request is outstanding. A result
        // that comes after disconnect cleared the request only starts the next one.
        Request request = mCurrentRequest;
        mCurrentRequest = null;
        if (request != null) {
            // Any status other than success is reported as 5, whatever the result kind.
            sendOtaMessage(success ? what : 5, request.id, value);
        }
        next();
    }

    private void sendOtaMessage(int what, int requestId, byte[] value) {
        // The message code is the result kind. The bundle always carries the request id and
        // carries the bytes only when there are some.
        Message msg = mOtaHandler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putInt("CLIENTREQUESTID", requestId);
        if (value != null) {
            data.putByteArray("CVALUE", value);
        }
        msg.setData(data);
        msg.sendToTarget();
    }

    /** Message 2: the services found, and the characteristics of the update service among them. */
    private void sendServicesDiscovered() {
        // Reached only from onServicesDiscovered after its mGatt check, so mGatt is set.
        List<BluetoothGattService> services = mGatt.getServices();
        ParcelUuid[] serviceUuids = new ParcelUuid[services.size()];
        ParcelUuid[] characteristicUuids = null;
        for (int i = 0; i < services.size(); i++) {
            UUID uuid = services.get(i).getUuid();
            serviceUuids[i] = new ParcelUuid(uuid);
            // Only the first update service in the list, application or bootloader, gives its
            // characteristics; with neither, CHARAUUID_ARRAY is null.
            if (characteristicUuids == null && (uuid.equals(BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid())
                    || uuid.equals(BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid()))) {
                List<BluetoothGattCharacteristic> characteristics = services.get(i).getCharacteristics();
                characteristicUuids = new ParcelUuid[characteristics.size()];
                for (int j = 0; j < characteristics.size(); j++) {
                    characteristicUuids[j] = new ParcelUuid(characteristics.get(j).getUuid());
                }
            }
        }
        Bundle data = new Bundle();
        data.putParcelableArray("SERVUUID_ARRAY", serviceUuids);
        data.putParcelableArray("CHARAUUID_ARRAY", characteristicUuids);
        // Discovery results go to ConnectionHandler with no client request id, unlike other
        // results.
        Message msg = mConnectionHandler.obtainMessage(2);
        msg.setData(data);
        msg.sendToTarget();
    }

    /** A request's result, handled on the main thread while its link is still the current one. */
    private void completeLater(final BluetoothGatt gatt, final int status, final int what, final byte[] value) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A result from a link that has since been replaced or closed is dropped and
                // starts nothing.
                if (gatt == mGatt) {
                    complete(status == BluetoothGatt.GATT_SUCCESS, what, value);
                }
            }
        });
    }

    /** Callbacks may come on another thread: each is handled on the main thread, in order. */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Callbacks from a link that connect or disconnect has replaced are ignored.
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // The discovery request goes at the head, so it starts before anything
                        // already queued.
                        mRequests.addFirst(new Request(0, DISCOVER, (UUID) null, null, null));
                        next();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // mGatt stays set after link loss, so a later connect or disconnect still
                        // closes it.
                        mRequests.clear();
                        mCurrentRequest = null;
                        mConnectionHandler.sendEmptyMessage(4);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        // Discovery ends here rather than through complete, so no
                        // OtaMessageHandler message is sent for request 0.
                        mCurrentRequest = null;
                        sendServicesDiscovered();
                        next();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            // The bytes are copied on the callback's thread, so the posted result holds the value
            // as it was read.
            completeLater(gatt, status, 3,
                    characteristic.getValue() == null ? null : characteristic.getValue().clone());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            completeLater(gatt, status, 11, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            // The written descriptor value tells the two apart: 13 for indication, 12 otherwise.
            completeLater(gatt, status,
                    Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) ? 13 : 12, null);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are reported as message 3 under a fixed id and leave mCurrentRequest
            // alone, so they never complete the outstanding request.
            final byte[] value = characteristic.getValue().clone();
            // Transfer control reports its status under 25; data transfer notifies under 2.
            final int requestId = BtSmartUuid.OTAU_BOOTLOADER_TRANSFER_CONTROL.getUuid()
                    .equals(characteristic.getUuid()) ? 25 : 2;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        sendOtaMessage(3, requestId, value);
                    }
                }
            });
        }
    };

    /** Bond changes of the target go to ConnectionHandler as 15 bonding, 16 bonded, 17 none. */
    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bond changes of other devices, or any change before connect sets mDevice, are
            // ignored.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || !device.equals(mDevice)) {
                return;
            }
            // A missing bond state extra reads as BOND_NONE and is reported as 17.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            mConnectionHandler.sendEmptyMessage(state == BluetoothDevice.BOND_BONDING ? 15
                    : state == BluetoothDevice.BOND_BONDED ? 16 : 17);
        }
    };
}
