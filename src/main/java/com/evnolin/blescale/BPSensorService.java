/*
 * Runs as an Android bound service that scans for Bluetooth LE devices, connects to one, and
 * reads, writes and subscribes to its blood-pressure, battery, device-info and vendor
 * characteristics. Results go back to the UI as Handler messages. Clients bind through
 * LocalBinder, register handlers with setActivityHandler and setDeviceListHandler, then call scan,
 * connect and the request helpers. Scan hits go to the device-list handler; connection changes,
 * discovery outcome, characteristic values and RSSI go to the activity handler. All GATT requests
 * share the single mGatt connection, which connect creates and the disconnect callback closes and
 * clears. The helpers find nothing until service discovery has finished.
 */
package com.evnolin.blescale;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

public class BPSensorService extends Service
{
	static private final String TAG = BPSensorService.class.getSimpleName();
	private final IBinder binder = new LocalBinder();

	/**
	 * Lets a client in the same process get this service instance directly from the IBinder it
	 * receives in onServiceConnected, instead of going through IPC.
	 */
	public class LocalBinder extends Binder
	{
		public BPSensorService getService()
		{
			return BPSensorService.this;
		}
	}

	/**
	 * Receives every GATT callback message; while it is null, the callbacks only log and the
	 * results are dropped.
	 */
	private Handler mActivityHandler = null;
    private BluetoothAdapter mAdapter = null;
    /**
     * Receives scan results only; set it before calling scan(true), or every hit is logged and
     * discarded.
     */
    private Handler mDeviceListHandler = null;
    
    /**
     * Non-null from connect until the STATE_DISCONNECTED callback; every read, write and enable
     * helper goes through it.
     */
    public BluetoothGatt mGatt = null;   
    
    /**
     * Each callback repackages the platform result into a Message on mActivityHandler, so the UI
     * code receives it on that handler's thread rather than on the Bluetooth callback thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
    	@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState)
        {
        	// The status argument is not checked; only newState chooses the branch, and other
        	// states such as connecting send nothing.
        	if (mActivityHandler != null)
        	{
        		if (newState == BluetoothProfile.STATE_CONNECTED)
        		{
        			Bundle mBundle = new Bundle();
            		Message msg = Message.obtain(mActivityHandler, CowConst.MSG_DEVICE_CONNECT);
            		mBundle.putString(CowConst.EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress());
            		msg.setData(mBundle);
            		msg.sendToTarget();
            		// Starting discovery here chains the flow, so a successful connect always
            		// leads on to onServicesDiscovered and its READY or NONE message.
            		discoverServices(gatt.getDevice());  
        		}
            	if (newState == BluetoothProfile.STATE_DISCONNECTED)
            	{
            		// Closing and clearing mGatt before posting the message means that, by the
            		// time the UI handles the disconnect, every helper already sees no connection
            		// and returns false or does nothing.
            		mGatt.close();
    				mGatt = null;
            		Bundle mBundle = new Bundle();
            		Message msg = Message.obtain(mActivityHandler, CowConst.MSG_DEVICE_DISCONNECT);
            		mBundle.putString(CowConst.EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress());
            		msg.setData(mBundle);
            		msg.sendToTarget();
            	}
        	}
        	else
    		{
            	Log.wtf(TAG, "onConnectionStateChange mActivityHandler NULL!");
    		}
        	
            super.onConnectionStateChange(gatt, status, newState);
        }

		@Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (mActivityHandler != null)
				{
					// Only the vendor service decides readiness; the UI gets BP_READY when it is
					// present and BP_NONE otherwise. A failed discovery is only logged, so the UI
					// receives neither message.
					BluetoothGattService service = gatt.getService(CowConst.UUID_SERVICE_OEM_SERVICE);
					if(service != null)
					{
						Message.obtain(mActivityHandler, CowConst.MSG_DEVICE_SERVICE_BP_READY).sendToTarget();	
					}
					else
					{
						Message.obtain(mActivityHandler, CowConst.MSG_DEVICE_SERVICE_BP_NONE).sendToTarget();
					}
				}
				else
				{
					Log.wtf(TAG, "onServicesDiscovered mActivityHandler NULL!");
				}
			}
			else
			{
                Log.w(TAG, "onServicesDiscovered received: " + status);
			}
            super.onServicesDiscovered(gatt, status);
        }

		@Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
        {
			if (mActivityHandler != null)
			{
				// Routes by characteristic UUID, ignoring status. The six device-info strings each
				// get their own message code. The vendor command, vendor data and battery
				// characteristics are sent as raw bytes under EXTRA_VALUE.
				if (CowConst.UUID_CHAR_DEVICE_INFO_MANUFACTURER_NAME.equals(characteristic.getUuid()))
				{
					// Device info strings are decoded with the platform default charset and sent
					// under "STRING" as messages 50 to 55; a read that left no value sends null.
					String str = characteristic.getStringValue(0);
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_DEVICEINFO_MANUFACTURER);
	        	    mBundle.putString(CowConst.EXTRA_STRING, str);
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_DEVICE_INFO_MODEL_NUMBER.equals(characteristic.getUuid()))
				{
					String str = characteristic.getStringValue(0);
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_DEVICEINFO_MODELNUM);
	        	    mBundle.putString(CowConst.EXTRA_STRING, str);
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_DEVICE_INFO_SERIAL_NUMBER.equals(characteristic.getUuid()))
				{
					String str = characteristic.getStringValue(0);
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_DEVICEINFO_SERIALNUMR);
	        	    mBundle.putString(CowConst.EXTRA_STRING, str);
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();				
				}
				else if (CowConst.UUID_CHAR_DEVICE_INFO_HARDWARE_REVISION.equals(characteristic.getUuid()))
				{
					String str = characteristic.getStringValue(0);
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_DEVICEINFO_HWREV);
	        	    mBundle.putString(CowConst.EXTRA_STRING, str);
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_DEVICE_INFO_FIRMWARE_REVISION.equals(characteristic.getUuid()))
				{
					String str = characteristic.getStringValue(0);
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_DEVICEINFO_FWREV);
	        	    mBundle.putString(CowConst.EXTRA_STRING, str);
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_DEVICE_INFO_SOFTWARE_REVISION.equals(characteristic.getUuid()))
				{
					String str = characteristic.getStringValue(0);
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_DEVICEINFO_SWREV);
	        	    mBundle.putString(CowConst.EXTRA_STRING, str);
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_OEM_COMMAND.equals(characteristic.getUuid()))
				{
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_OEM_COMMAND);
	        	    mBundle.putByteArray(CowConst.EXTRA_VALUE, characteristic.getValue());
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_OEM_DATA.equals(characteristic.getUuid()))
				{
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_OEM_DATA);
	        	    mBundle.putByteArray(CowConst.EXTRA_VALUE, characteristic.getValue());
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_BATTERY_LEVEL.equals(characteristic.getUuid()))
				{
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_BATTERY_LEVEL);
	        	    mBundle.putByteArray(CowConst.EXTRA_VALUE, characteristic.getValue());
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else
				{
					// Any other UUID is logged with its value in hex so that unexpected reads are
					// visible.
					Log.w(TAG,"CHAR Read ? [" + characteristic + "] ["+characteristic.getUuid() + "]["
		        			+CowConst.convertBytesToHexString(characteristic.getValue()) + "]");					
				}
			}
			else
			{
            	Log.wtf(TAG, "onCharacteristicRead mActivityHandler NULL!");
			}
			
			super.onCharacteristicRead(gatt, characteristic, status);
        }

		// Write completions produce no message, so callers of writeOEMCommand, writeOEMData and
		// writeDeviceName learn only whether the request was queued.
		@Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
        {
				
			super.onCharacteristicWrite(gatt, characteristic, status);
        }
		
		@Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
				
			super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status)
        {
        	if (mActivityHandler != null)
        	{
		        // The device is included so the receiver can tell which peripheral the reading
		        // belongs to, along with the raw RSSI in dBm and the GATT status.
		        Bundle mBundle = new Bundle();
	    	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_GAP_RSSI);
	    	    mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
	    	    mBundle.putInt(CowConst.EXTRA_RSSI, rssi);
	      	    mBundle.putInt(CowConst.EXTRA_STATUS, status);
	    	    msg.setData(mBundle);
	    	    msg.sendToTarget();
        	}
    		else
    		{
            	Log.wtf(TAG, "onReadRemoteRssi mActivityHandler NULL!");
    		}
        	
        	super.onReadRemoteRssi(gatt, rssi, status);
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
        		BluetoothGattCharacteristic characteristic)
        {
            if (mActivityHandler != null)
        	{	
				// Uses the same message codes as onCharacteristicRead for these three UUIDs, so
				// the UI handles a pushed value and a polled value identically. The device-info
				// strings are never pushed, so they are not handled here.
				if (CowConst.UUID_CHAR_OEM_COMMAND.equals(characteristic.getUuid()))
				{
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_OEM_COMMAND);
	        	    mBundle.putByteArray(CowConst.EXTRA_VALUE, characteristic.getValue());
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_OEM_DATA.equals(characteristic.getUuid()))
				{
		        	Log.d(TAG,"CHAR Changed BATTERY_LEVEL [" + CowConst.convertBytesToHexString(characteristic.getValue())+"]");
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_OEM_DATA);
	        	    mBundle.putByteArray(CowConst.EXTRA_VALUE, characteristic.getValue());
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else if (CowConst.UUID_CHAR_BATTERY_LEVEL.equals(characteristic.getUuid()))
				{
					Bundle mBundle = new Bundle();
	        	    Message msg = Message.obtain(mActivityHandler, CowConst.MSG_BATTERY_LEVEL);
	        	    mBundle.putByteArray(CowConst.EXTRA_VALUE, characteristic.getValue());
	        	    msg.setData(mBundle);
	        	    msg.sendToTarget();
				}
				else
				{
					Log.w(TAG,"CHAR Changed ? [" + characteristic + "] ["+characteristic.getUuid() + "]["
		        			+CowConst.convertBytesToHexString(characteristic.getValue()) + "]");					
				}
            
            }
        	else
        	{
            	Log.wtf(TAG, "onCharacteristicChanged mActivityHandler NULL!");
        	}
			super.onCharacteristicChanged(gatt, characteristic);
        }
        
        
        /**
         * 
         onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
          Callback invoked when a remote descriptor has been read.
          void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
          Callback indicating the result of a descriptor write operation.
         */
    	@Override
        public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
    		super.onDescriptorRead (gatt, descriptor, status);
        }
    	
		@Override
        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
    		super.onDescriptorWrite (gatt, descriptor, status);
        }  
    };
       
  
    private final BluetoothAdapter.LeScanCallback mGattScanCallback = new BluetoothAdapter.LeScanCallback() 
    {
    	@Override
    	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    	{
    			// Hits are sent only when the advertisement is not judged broadcast-only by
    			// isBroadcastMode; the same device can be reported many times while scanning runs.
    			if (mDeviceListHandler != null)
    			{
    				if (isBroadcastMode(scanRecord) == false)
    				{
                		Message msg = Message.obtain(mDeviceListHandler, CowConst.MSG_GATT_DEVICE_FOUND);
                		Bundle mBundle = new Bundle();
                		mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
    	 				mBundle.putInt(CowConst.EXTRA_RSSI, rssi);
                		msg.setData(mBundle);
                		msg.sendToTarget();
					}				
					else
					{
						Log.wtf(TAG,"Gatt onScanResult X ["+device.getName()+"]("+device.getAddress()+") is in Brodacast mode, hence not displaying");
					}
		  		
    			}
    			else
    			{
    				Log.wtf(TAG, "mDeviceListHandler NULL!");
    			}
    	}                           
    };
    
    /**
     * autoConnect is false, so the platform makes a direct connection attempt. A true result only
     * means the request was issued; the outcome arrives later in onConnectionStateChange.
     */
    public boolean connect(BluetoothDevice btDevice) 
    {
    	boolean status = false;
    	if (mAdapter != null && btDevice != null) 
    	{
    		mGatt = btDevice.connectGatt(this, false, mGattCallback);
            Log.d(TAG, "Trying to create a new connection.");
            status = true;
    	}
    	else
    	{
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
    	}        

        return status;
    }
    
    /**
     * Only requests the disconnect; mGatt stays set until the STATE_DISCONNECTED callback closes
     * it and sets it to null.
     */
    public void disconnect()
    {
    	if(mAdapter != null && mGatt != null)
    	{
    		mGatt.disconnect();
            Log.w(TAG, "disconnect!");
        }
    	else
    	{
            Log.w(TAG, "BluetoothAdapter not initialized");
    	}
    }
    
    /**
     * Returns false when there is no connection or when the platform refuses the request.
     * BluetoothGatt handles one request at a time, so a read issued while another is still pending
     * can be refused. The value itself arrives in onCharacteristicRead.
     */
    public boolean readGattChar(BluetoothGattCharacteristic gattChar)
    {
    	boolean result = false;
        if (mGatt != null) 
        {
        	result = mGatt.readCharacteristic(gattChar);
        }
        
        return result;
    }

    
    /**
     * Returns null when not connected, or before discovery has filled the service list for the
     * connection.
     */
    public BluetoothGattService getGattServiceFromDevice(UUID svcUUID)
    {
    	BluetoothGattService ret = null;
       	if (mGatt != null) 
    	{
    		ret = mGatt.getService(svcUUID);
    	}
     	
    	return ret;
    }
    
    /**
     * Accepts a null service and returns null, so callers can chain this with
     * getGattServiceFromDevice and test only the final characteristic.
     */
    public BluetoothGattCharacteristic getGattCharFromService(BluetoothGattService svc, UUID charUUID)
    {
    	BluetoothGattCharacteristic ret = null;
    	if(svc != null )
    	{
    		ret = svc.getCharacteristic(charUUID);
    	}
    	
    	return ret;
    }
    
    /**
     * Walks the advertising data as length-type-value records, where each length byte counts the
     * type byte plus the value. scanRecord must be non-null; a record shorter than three bytes, or
     * one whose first length byte is zero, yields false.
     */
    public boolean isBroadcastMode(byte[] scanRecord)
    {
			boolean bBroadcastMode = false;
			int field_index = 0;
			while (field_index < (scanRecord.length-2)) {
					// Length-Type-Value
					int field_length = scanRecord[field_index++] & 0xFF;
					if (field_length==0) break;

					// Advertising Data Type 
					int field_type = scanRecord[field_index++];

					// Type 0x01 is the AD Flags field. Its low two bits are the LE Limited and
					// General Discoverable flags. For example, bytes 02 01 06 give 6 & 3 = 2, so
					// the method returns false and the device is listed; 02 01 04 give 4 & 3 = 0,
					// so it returns true and the device is hidden.
					switch (field_type) {
					// Flags
					case 0x01:
							if( field_length>=2 )
							{
									int flag = scanRecord[field_index++];
									int mask = 0x03;
									// The first Flags field decides the result
									if( (flag & mask) > 0 )
											return bBroadcastMode;
									else
											return true;
							}
							else if( field_length==1 ) {
							}

					break;
					}
					// Skips the value bytes, since the type byte was already consumed. A Flags
					// record of length 1 has no value and falls through here, skipping nothing.
					field_index += field_length-1;
			}
			return bBroadcastMode;
	}
    
    @Override
    public void onCreate()
    {

    	// If the device has no Bluetooth adapter, mAdapter stays null, and connect, disconnect and
    	// scan then do nothing or return false.
    	if (mAdapter == null)
    	{
    		BluetoothManager bluetoothManager = 
	    			(BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    		mAdapter = bluetoothManager.getAdapter();
    		if (mAdapter == null)
    		{
    			;
    		}
    	}
    }
    
    /**
     * The same callback object must be passed to start and to stop, because stopLeScan stops only
     * the scan started with that callback.
     */
    public void scan(boolean enable)
    {
    	if (mAdapter != null)
    	{
    		if (enable)
    		{
    			mAdapter.startLeScan(mGattScanCallback); 
    		}
    		else
    		{
    			mAdapter.stopLeScan(mGattScanCallback);
    		}
    	}
 
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Starting in the foreground ties the service to a started command; onDestroy removes the
    	// notification again.
    	Notification note = new Notification();
    	startForeground(999, note);
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        stopForeground(true);
    	super.onDestroy();
    }
    
    public void setActivityHandler(Handler mHandler)
    {
    	mActivityHandler = mHandler;
    }
    
    public void setDeviceListHandler(Handler mHandler)
    {
    	mDeviceListHandler = mHandler;
    }
   
    /**
     * Calls the hidden removeBond method of BluetoothDevice by reflection. If the method is
     * missing or the call throws, the exception is logged and the logged result stays false.
     */
    public void removeBond(BluetoothDevice btDevice)
    {
    	boolean bRet = false;

		try {
			Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
			bRet = (Boolean) m.invoke(btDevice, (Object[]) null);
		} catch (Exception e) {
			Log.wtf(TAG, "removeBond Exception! " + e.getMessage());
		}
		Log.d(TAG,"removeBond = " + bRet);  	
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
    
    /**
     * Enabling notifications takes two steps. setCharacteristicNotification lets this app receive
     * onCharacteristicChanged, and writing the CCC descriptor tells the device to start sending.
     * The logged result is that of the descriptor write. Nothing happens if the vendor service or
     * the data characteristic is absent.
     */
    public void enableDataNoti()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_OEM_SERVICE);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_OEM_DATA);
		if (ch != null)
		{
			result = mGatt.setCharacteristicNotification(ch, true);
			Log.d(TAG, "enableDataNoti1 " + result);			
		    BluetoothGattDescriptor descriptor =
	                ch.getDescriptor(CowConst.UUID_DESCRIPTOR_CCC);
	   
	        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); 
		    result = mGatt.writeDescriptor(descriptor);
		}
    	
    	Log.d(TAG, "enableDataNoti2 " + result);
    }
 
    public void readBatteryLevel()
    {
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_BATTERY);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_BATTERY_LEVEL);
		
		if(ch == null || readGattChar(ch) == false)
		{
        	Log.wtf(TAG, "readBatteryLevel FAILED!");
		}
    }
    
    /**
     * Requires an open connection. The returned true does not reflect whether the request was
     * accepted; the reading arrives through onReadRemoteRssi as MSG_GAP_RSSI.
     */
    public boolean readRssi()
    {
        mGatt.readRemoteRssi();
        return true;
    }
    
    /**
     * The btDevice argument is ignored; discovery always runs on the current mGatt, and its
     * outcome arrives in onServicesDiscovered.
     */
    public void discoverServices(BluetoothDevice btDevice)
    {
    	if (mGatt != null) 
    	{
    		mGatt.discoverServices();  	
    	}
    	
    }
    
    /**
     * Subscribes to the intermediate cuff pressure characteristic with the notification value.
     * Like the other enable helpers, this writes a descriptor, so it should not be issued while
     * another GATT request is pending.
     */
    public void enableBloodPressureNoti()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_BLOOD_PRESSURE_SERVICE);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_BLOOD_PRESSURE_INT_CUFF);
		
		if (ch != null)
		{
			result = mGatt.setCharacteristicNotification(ch, true);
			Log.d(TAG, "enableBloodPressureNot " + result);
		    BluetoothGattDescriptor descriptor =
	                ch.getDescriptor(CowConst.UUID_DESCRIPTOR_CCC);
	   
	        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		    result = mGatt.writeDescriptor(descriptor);
		}
		Log.d(TAG, "enableBloodPressureNoti " + result);
    }
    
    /**
     * Subscribes to the blood pressure measurement characteristic with the indication value, which
     * the device must have acknowledged before it sends another value.
     */
    public void enableBloodPressureIndication()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_BLOOD_PRESSURE_SERVICE);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_BLOOD_PRESSURE_MEASUREMENT);
		
		if (ch != null)
		{              
			  mGatt.setCharacteristicNotification(ch, true);
			  BluetoothGattDescriptor descriptor =
		                ch.getDescriptor(CowConst.UUID_DESCRIPTOR_CCC);

		        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		        result = mGatt.writeDescriptor(descriptor);
		    Log.d(TAG, "enableBloodPressureIndication " + result);
		}
		
		Log.d(TAG, "enableBloodPressureIndication " + result);
    }
    
    /**
     * Each readDevice helper requests one string from the device-information service; the text
     * reaches the UI through onCharacteristicRead under its own message code.
     */
    public void readDeviceManufacturer()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_DEVICE_INFO);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_DEVICE_INFO_MANUFACTURER_NAME);
		
		if (ch != null)
		{
			result = readGattChar(ch);
		}
		Log.d(TAG, "readDeviceManufacturer " + result);
    }
    
    public void readDeviceModelNum()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_DEVICE_INFO);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_DEVICE_INFO_MODEL_NUMBER);
		
		if (ch != null)
		{
			result = readGattChar(ch);
		}
		Log.d(TAG, "readDeviceModelNum " + result);
    }
        
    public void readDeviceSerialNum()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_DEVICE_INFO);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_DEVICE_INFO_SERIAL_NUMBER);
		
		if (ch != null)
		{
			result = readGattChar(ch);
		}
		Log.d(TAG, "readDeviceSerialNum " + result);
    }
            
    public void readDeviceHWRevNum()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_DEVICE_INFO);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_DEVICE_INFO_HARDWARE_REVISION);
		
		if (ch != null)
		{
			result = readGattChar(ch);
		}
		Log.d(TAG, "readDeviceHWRevNum " + result);
    }    
    
    public void readDeviceFWRevNum()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_DEVICE_INFO);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_DEVICE_INFO_FIRMWARE_REVISION);
		
		if (ch != null)
		{
			result = readGattChar(ch);
		}
		Log.d(TAG, "readDeviceFWRevNum " + result);
    }        

    public void readDeviceSWRevNum()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_DEVICE_INFO);
		BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_DEVICE_INFO_SOFTWARE_REVISION);
		
		if (ch != null)
		{
			result = readGattChar(ch);
		}
		Log.d(TAG, "readDeviceSWRevNum " + result);
    }       
      
    /**
     * Calls mGatt.readCharacteristic directly instead of readGattChar. This is safe because a
     * non-null service already implies that mGatt was non-null.
     */
    public void readOEMCommand()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_OEM_SERVICE);
		if(svc != null)
		{
			BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_OEM_COMMAND);
			if(ch != null)
			{
				result = mGatt.readCharacteristic(ch);
			}
		}
		Log.d(TAG, "readOEMCommand() " + result);
    }
    
    /**
     * Reads the vendor command characteristic, exactly as readOEMCommand does.
     */
    public void readOEMCommandMessage(byte[] value)
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_OEM_SERVICE);
		if(svc != null)
		{
			BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_OEM_COMMAND);
			if(ch != null)
			{
				result = mGatt.readCharacteristic(ch);
			}
		}
		Log.d(TAG, "readOEMCommand() " + result);		
    }
    
    /**
     * setValue stores the bytes on the shared characteristic object before writing, so a later
     * value set before this write is sent would replace them.
     */
    public void writeOEMCommand(byte[] value)
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_OEM_SERVICE);
		if(svc != null)
		{
			BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_OEM_COMMAND);
			if(ch != null)
			{
				ch.setValue(value);
				result = mGatt.writeCharacteristic(ch);
			}
		}
		Log.d(TAG, "writeOEMCommand() " + result);
    }    
    
    /**
     * Writes the device name characteristic of the Generic Access service. The device may refuse
     * this, and that refusal is only visible in the ignored write callback.
     */
    public void writeDeviceName(byte[] value)
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_GENERIC_ACCESS);
		if(svc != null)
		{
			BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_DEVICE_NAME);
			if(ch != null)
			{
				ch.setValue(value);
				result = mGatt.writeCharacteristic(ch);
			}
		}	
		Log.d(TAG, "writeDeviceName() " + result);
    }

    public void readOEMData()
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_OEM_SERVICE);
		if(svc != null)
		{
			BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_OEM_DATA);
			if(ch != null)
			{
				result = mGatt.readCharacteristic(ch);
			}
		}	
		Log.d(TAG, "readOEMData() " + result);
    }
    
    public void writeOEMData(byte[] value)
    {
    	boolean result = false;
    	BluetoothGattService svc = getGattServiceFromDevice(CowConst.UUID_SERVICE_OEM_SERVICE);
		if(svc != null)
		{
			BluetoothGattCharacteristic ch = getGattCharFromService(svc, CowConst.UUID_CHAR_OEM_DATA);
			if(ch != null)
			{
				ch.setValue(value);
				result = mGatt.writeCharacteristic(ch);
			}
		}
		Log.d(TAG, "writeOEMData() " + result);
    }    
    
    /**
     * Returns true for LE-only and dual-mode devices; classic-only and unknown types return false.
     */
    public boolean isBLEDevice(BluetoothDevice btDevice)
    {
    	boolean ret = false;
        if ((btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) || (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL))
    	{
    		ret = true;
    	}
        
        return ret;
    }
}
