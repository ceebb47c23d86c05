/*
 * Shows the devices that BPSensorService's scan reports, once the service is bound. onCreate
 * builds the list and binds the service. The connection callback hands the service a Handler and
 * starts the scan. Found devices then arrive as messages on that Handler, which adds each new one
 * to two parallel lists. onDestroy stops the scan and detaches the Handler before unbinding.
 */
package com.evnolin.blescale;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the LE devices that BPSensorService's scan finds, each once; a tap stops the scan and
 * hands the device to connectBluetooth.
 */
public abstract class ScanResultsActivity extends Activity
{
	/**
	 * Kept in step with mListAdapter: row i of the list always shows mDevices.get(i), which the
	 * item click relies on to map a tapped position back to its device.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mListAdapter;
	private BPSensorService mService = null;
	private boolean mScanning = false;

	/**
	 * Called with the device the user picked.
	 */
	protected abstract void connectBluetooth(BluetoothDevice device);

	/**
	 * Built in a field initializer on the main thread, so found devices are handled on the main
	 * looper. Repeats are dropped through contains, which relies on BluetoothDevice equality.
	 * Every message, handled or not, is reported as consumed.
	 */
	private final Handler mDeviceListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == CowConst.MSG_GATT_DEVICE_FOUND) {
				BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && !mDevices.contains(device)) {
					mDevices.add(device);
					mListAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			}
			return true;
		}
	});

	/**
	 * The scan starts as soon as the binding completes, so nothing is scanned before the Handler
	 * is registered. A lost binding nulls mService, which turns later scan calls into no-ops.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((BPSensorService.LocalBinder) rawBinder).getService();
			mService.setDeviceListHandler(mDeviceListHandler);
			scan(true);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_results);

		// Created before bindService is called, so it exists before the first found-device message
		// can arrive.
		mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.scanListView);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The scan is stopped before the subclass connects, so the connection is not
				// attempted while the radio is still scanning.
				scan(false);
				connectBluetooth(mDevices.get(position));
			}
		});

		findViewById(R.id.buttonScan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the recorded state: if a scan is running (mScanning true) the button stops
				// it, otherwise it starts one.
				scan(!mScanning);
			}
		});

		bindService(new Intent(this, BPSensorService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		// The Handler is detached before unbinding so the service holds no reference to this
		// finished activity.
		scan(false);
		if (mService != null) {
			mService.setDeviceListHandler(null);
		}
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	/**
	 * While unbound this does nothing and leaves mScanning unchanged, so the flag only records
	 * what was actually asked of the service.
	 */
	private void scan(boolean enable)
	{
		if (mService != null) {
			mService.scan(enable);
			mScanning = enable;
		}
	}
}
