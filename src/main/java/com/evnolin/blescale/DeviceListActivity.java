package com.evnolin.blescale;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

/**
 * The scale list that TestFragment starts: returns the picked device's address under
 * "DEVICEADDRESS" with RESULT_OK, then closes.
 */
public class DeviceListActivity extends ScanResultsActivity
{
	@Override
	protected void connectBluetooth(BluetoothDevice deviceToConnect)
	{
		Intent i = new Intent();
		i.putExtra(CowConst.EXTRA_DEVICE_ADDRESS, deviceToConnect.getAddress());
		setResult(Activity.RESULT_OK, i);
		finish();
	}
}
