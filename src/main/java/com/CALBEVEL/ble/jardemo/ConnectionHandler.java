/*
 * Routes Bluetooth Smart connection messages to the OtaUpdateManager singleton and its listener.
 * For message 2 it checks the discovered service UUIDs, picks application or bootloader mode,
 * updates the shared State and runs that mode's sequence of reads and notification registrations.
 * Message 4 disconnects and may reconnect, and messages 15 to 17 are passed on as bond updates.
 * Each method fetches the manager anew and skips listener callbacks when no listener is set.
 */
package com.CALBEVEL.ble.jardemo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.csr.btsmart.BtSmartService;

import java.lang.ref.WeakReference;

class ConnectionHandler extends Handler {
	// OTA service modes
	/** @ignore */
	final static private byte UNKNOWN_SERVICE_MODE = 0x00;
	/** @ignore */
	final static private byte APPLICATION_SERVICE_MODE = 0x01;
	/** @ignore */
	final static private byte BOOTLOADER_SERVICE_MODE = 0x02;
	
	// handler
	
	/** @ignore */
	private ConnectionHandler initConnectionHandler(Looper looper) {
		// The extra handler built here uses the same looper as this one and is only kept in
		// mHandler.
		mHandler = new ConnectionHandler(looper);
		return mHandler;
	}

	/** @ignore */
	private ConnectionHandler(Looper looper) {
		super(looper);
	}

	/** @ignore */
	protected ConnectionHandler(String name) {
		// Must be constructed on a thread that has a Looper, since both the implicit Handler
		// constructor and the log line depend on it.
		Looper looper = Looper.myLooper();
		Log.w("ConnectionHandler", "Thread id= :" + looper.getThread().getId());
		initConnectionHandler(looper);
	}

	
	/** @ignore */
	@Override
	public void handleMessage(Message msg) {

		IOtaMessageListener listener = null;
		WeakReference<OtaUpdateManager> mOtamanager = new WeakReference<OtaUpdateManager>(
				OtaUpdateManager.getInstance());

		if (mOtamanager.get() != null) {
			listener = mOtamanager.get().getListener();
		}

		// Code 2 carries the discovered UUID bundle, code 4 is a disconnect and codes 15 to 17 are
		// passed to the listener unchanged.
		switch (msg.what) {
		case 2:
			byte mode = checkServices(msg);
			if (mode == APPLICATION_SERVICE_MODE)
				handleApplicationService(msg);
			else if (mode == BOOTLOADER_SERVICE_MODE)
				handleBootloaderService(msg);
			else {
				// Neither OTAU service was found, for example an empty UUID list, so the
				// connection is marked invalid and the listener receives -1.
				State.setState(State.ConnectionState.STATE_INVALID);
				if (listener != null) {
					listener.onConnectionStateUpdate(-1);
				}
			}

			break;
		case 4:{
			if (mOtamanager.get() != null) {
				mOtamanager.get().disconnect();
				// A reconnect follows only when the OTA state is STATE_OTA_SET_MODE; in every case
				// the listener is still told 4.
				if (State.getOtaState() == State.OtaState.STATE_OTA_SET_MODE)
					mOtamanager.get().connect();
			}

			// notify the UI module that we get disconnect
			if (listener != null) {
				listener.onConnectionStateUpdate(4);
			}
		}
			break;
		case 15:
			if (listener != null) {
				listener.onBondStateUpdate(15);
			}
			break;
		case 16:
			if (listener != null) {
				listener.onBondStateUpdate(16);
			}
			break;
		case 17:
			if (listener != null){
				listener.onBondStateUpdate(17);
			}
			break;
		default:
			break;
		}

	}

	/** @ignore */
	private void handleApplicationService(Message msg) {
		IOtaMessageListener listener = null;
		WeakReference<OtaUpdateManager> mOtamanager = new WeakReference<OtaUpdateManager>(
				OtaUpdateManager.getInstance());

		if (mOtamanager.get() != null) {
			listener = mOtamanager.get().getListener();
		}
		// State is set to connected and OTA idle before the listener is told 2.
		State.setState(State.ConnectionState.STATE_CONNECTED);
		State.setOtaState(State.OtaState.STATE_OTA_IDLE);

		if (listener != null) {
			listener.onConnectionStateUpdate(2);
		}

		if (mOtamanager.get() != null) {

			// registerServiceChangedIndication
			mOtamanager.get().registerServiceChangedIndication();

			// register for data transfer
			mOtamanager.get().registerDataTransferNotification(
					BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid());

			// read cs key
			if (OtaUpdateManager.getInstance().getCsBlockSupported()) {
				// When discovery found the read-CS-block characteristic, the listener reads the
				// block itself and OTA mode is not enabled here.
				if (listener != null)
					listener.onReadCsBlock();
			} else {
				// Without block support, four keys are read one by one with fixed argument pairs,
				// and OTA mode is enabled only after all four calls.
				mOtamanager.get().readCSKeys(3,1);
				mOtamanager.get().readCSKeys(4,2);
				mOtamanager.get().readCSKeys(5,17);
				mOtamanager.get().readCSKeys(6,18);
				mOtamanager.get().enableOTAMode();
			}
		}
	}

	/** @ignore */
	private void handleBootloaderService(Message msg) {

		IOtaMessageListener listener = null;
		WeakReference<OtaUpdateManager> mOtamanager = new WeakReference<OtaUpdateManager>(
				OtaUpdateManager.getInstance());

		if (mOtamanager.get() != null) {
			listener = mOtamanager.get().getListener();
		}
		if (listener != null) {
			listener.onConnectionStateUpdate(2);
		}

		if (mOtamanager.get() != null) {
			// With host validation, only the data transfer characteristic is read, and
			// onOtauStarted is not sent from here.
			if (mOtamanager.get().getHostValidation()) {
				mOtamanager.get().readDataTransferCharacteristic();
			} else {
				mOtamanager.get().registerBootloaderTransferControlNotification();
				mOtamanager.get().readBootloadVersion();

				// Each bootloader key read is followed by a data transfer read, so the four keys
				// and four reads alternate in a fixed order.
				if(mOtamanager.get().getReadCskeyFromBootloader()){
					mOtamanager.get().readCSKeysFromBootloaderService(21,1);
					mOtamanager.get().readDataTransferCharacteristic();
					mOtamanager.get().readCSKeysFromBootloaderService(22,2);
					mOtamanager.get().readDataTransferCharacteristic();
					mOtamanager.get().readCSKeysFromBootloaderService(23,17);
					mOtamanager.get().readDataTransferCharacteristic();
					mOtamanager.get().readCSKeysFromBootloaderService(24,18);
					mOtamanager.get().readDataTransferCharacteristic();
				}

				if (listener != null)
					listener.onOtauStarted();
			}
		}
	}

	/**
	 * Looks for the OTAU application or bootloader service among the
	 * discovered services and records which optional characteristics exist.
	 * @param msg
	 *            message carrying the discovered service and characteristic UUIDs
	 * @return the service mode, UNKNOWN_SERVICE_MODE if neither service is found
	 */
	private byte checkServices(Message msg) {

		WeakReference<OtaUpdateManager> mOtamanager = new WeakReference<OtaUpdateManager>(
				OtaUpdateManager.getInstance());

		Bundle b = msg.getData();
		ParcelUuid[] mUuidlist = (ParcelUuid[]) b.getParcelableArray(
				"SERVUUID_ARRAY");
		// initial readCSBlock flag is false
		mOtamanager.get().setCsBlockSupported(false);
		// Both flags are cleared on every discovery, so a value from an earlier device cannot
		// carry over when the matching characteristic is missing.
		mOtamanager.get().setReadCskeyFromBootloader(false);
		// The first matching service in list order decides the mode. For the list [other,
		// bootloader, application], remote mode becomes 2 and BOOTLOADER_SERVICE_MODE is returned.
		for (ParcelUuid puuid : mUuidlist) {
			if (puuid.getUuid().compareTo(
					BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid()) == 0) {

				mOtamanager.get().setRemoteDeviceMode(1);

				ParcelUuid[] puuid2 = (ParcelUuid[]) b
						.getParcelableArray("CHARAUUID_ARRAY");

				if (puuid2 != null) {
					for (ParcelUuid p : puuid2) {
						if (p.getUuid().compareTo(
								BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSBLOCK
										.getUuid()) == 0) {
							mOtamanager.get().setCsBlockSupported(true);
							break;
						}
					}
				}

				return APPLICATION_SERVICE_MODE;
			} else if (puuid.getUuid().compareTo(
					BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid()) == 0) {

				mOtamanager.get().setRemoteDeviceMode(2);

				ParcelUuid[] puuid2 = (ParcelUuid[]) b
						.getParcelableArray("CHARAUUID_ARRAY");

				if (puuid2 != null) {
					for (ParcelUuid p : puuid2) {
						// The bootloader branch looks for the application READCSKEY characteristic
						// to decide whether keys are read through the bootloader service.
						if (p.getUuid().compareTo(
								BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSKEY
										.getUuid()) == 0) {
							mOtamanager.get().setReadCskeyFromBootloader(true);
							break;
						}
					}
				}

				return BOOTLOADER_SERVICE_MODE;
			}
		}
		// Reached when no UUID matches, including when the list is empty; no remote mode is set in
		// that case.
		return UNKNOWN_SERVICE_MODE;
	}

	/** @ignore */
	private ConnectionHandler mHandler;

}
