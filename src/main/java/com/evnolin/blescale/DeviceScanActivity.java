package com.evnolin.blescale;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public class DeviceScanActivity extends ScanResultsActivity
{
	/**
	 * Does not connect here. It returns the picked device to the caller as EXTRA_DEVICE with
	 * RESULT_OK, then closes.
	 */
	@Override
	protected void connectBluetooth(BluetoothDevice deviceToConnect)
	{
		// Add to your intent data needed to execute the activity you want to launch.
		Intent i = new Intent(this, OtaUpdateActivity.class);
		// Set the device
		i.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceToConnect);
		// Set return to intent and finish.
		setResult(Activity.RESULT_OK, i);
		finish();
	}
}
