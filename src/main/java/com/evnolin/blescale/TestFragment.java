/*
 * Binds a Bluetooth LE sensor service, connects it to a device the user picks, and shows the
 * measurements the service reports. onCreate turns the adapter on if needed, then init starts and
 * binds the service and registers a Bluetooth broadcast receiver. Once bound, the service gets
 * mHandler, and all of its connection, profile, device-info and measurement messages come back
 * through that handler. The connect button opens either the enable-Bluetooth request or the device
 * list, and onActivityResult connects to the chosen address. mState is shared by the handler, the
 * receiver, onActivityResult and onDestroyView, and setUiState only logs it.
 */
package com.evnolin.blescale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

/**
 * 主页面
 */
@SuppressLint("NewApi") public class TestFragment extends Fragment {

	private static final String TAG = "FragmentOne";

	private static final int VIBRATE_INT = 20;

	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Connection and profile states, written by the handler, the receiver, onActivityResult and
	 * onDestroyView, and read only by setUiState.
	 */
	private enum DeviceStatus {
		BLE_DEVICE_CONNECTED(2), BLE_DEVICE_CONNECTING(1), BLE_DEVICE_DISCONNECTED(0), BP_PROFILE_NONE(3), BP_PROFILE_READY(
				4);

		private final int id;

		DeviceStatus(int id) {
			this.id = id;
		}

		public int value() {
			return id;
		}
	}

	/**
	 * Listens for bond changes and adapter on/off changes, registered in init and removed in
	 * uninit.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent mIntent) {
			String action = mIntent.getAction();

			// A bond change matters only for the device chosen in onActivityResult; before any
			// choice mDevice is null, so equals returns false.
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				BluetoothDevice device = mIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// A null EXTRA_DEVICE makes equals throw, and the catch reduces that to a log line
				// instead of a crash in the receiver.
				try {
					if (device.equals(mDevice)) {
						updateUi();
					}
				} catch (Exception e) {
					Log.wtf(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED Exception! " + e.getMessage());
				}
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int currState = mIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				// Only STATE_OFF is handled, resetting the state and the button label; turning the
				// adapter on changes nothing here.
				if (currState == BluetoothAdapter.STATE_OFF) {
					mState = DeviceStatus.BLE_DEVICE_DISCONNECTED;
					btnslect.setText("連接裝置");
				}

			}
		}
	};
	TextView tvItemName;
	public TextView bonecontent, protein, musclecontent, bodyfat, bodywater, compliance_percentage;//底部信息

	private final DeviceInfoDataset currentDeviceInfo = new DeviceInfoDataset();

	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";

	ImageView ivIcon;
	private Spinner spinner;
	public ProgressBar circle_progress_bar;
	public ImageButton menuBtn, mesBtn;


	/**
	 * Labels shown in the member spinner, bound to it through membersAdapter in onCreateView.
	 */
	private String members[] = { "自已", "成員1", "成員2" };
	private ArrayAdapter<String> membersAdapter;
	private BluetoothAdapter mAdapter = null;
	private BluetoothDevice mDevice = null;

	/**
	 * Built with the one-argument constructor, so the handler runs on the Looper of the thread
	 * that creates the fragment; the service reaches it through setActivityHandler.
	 */
	private final Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();

			switch (msg.what) {
			case CowConst.MSG_DEVICE_CONNECT: // 设备已连接
				// A new connection or a disconnect drops device info gathered from any earlier
				// device.
				currentDeviceInfo.clearDeviceInfo();
				vibrator.vibrate(VIBRATE_INT);
				mState = DeviceStatus.BLE_DEVICE_CONNECTED;
				break;

			case CowConst.MSG_DEVICE_DISCONNECT: // 设备已断开
				currentDeviceInfo.clearDeviceInfo();
				vibrator.vibrate(VIBRATE_INT);
				mState = DeviceStatus.BLE_DEVICE_DISCONNECTED;
				btnslect.setText("連接裝置");
				break;

			case CowConst.MSG_DEVICE_SERVICE_BP_READY: // 服务就绪
				vibrator.vibrate(VIBRATE_INT);
				mState = DeviceStatus.BP_PROFILE_READY;
				// Notifications are enabled only once the profile is confirmed, so OEM data and
				// battery messages can follow only after this case.
				mService.enableDataNoti();
				btnslect.setText("已連接");

				break;

			case CowConst.MSG_DEVICE_SERVICE_BP_NONE: // 服务不支持
				vibrator.vibrate(VIBRATE_INT);
				mState = DeviceStatus.BP_PROFILE_NONE;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setUiState();
					}
				});
				// Blocks the handler's thread, polling every 50 ms, while Bluetooth is turned off
				// and on again.
				resetbluetooth();
				break;

			case CowConst.MSG_BATTERY_LEVEL:
				byte[] bp_indicate = data.getByteArray(CowConst.EXTRA_VALUE);
				String sBPIndicateValue = CowConst.convertBytesToHexString(bp_indicate);

				vibrator.vibrate(VIBRATE_INT);
				// Each battery message flips the flag, so two messages in a row return it to its
				// previous value.
				mIsIntermediateMode = !mIsIntermediateMode;

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mIsIntermediateMode) {
						}
					}
				});
				break;

			// Each measurement packet is at least three bytes: a type, an integer part, and a
			// fractional byte of which only the first decimal digit is shown. For the packet
			// {0x01, 23, 45}, the text reads "23.4" and the progress bar gets 45 + 23 * 100 =
			// 2345.
			case CowConst.MSG_OEM_DATA: // 测量数据：首字节为类型，其后为整数与小数部分
				byte[] bp_measure = data.getByteArray(CowConst.EXTRA_VALUE);
				try {
					String stringBPMeasure = new String(bp_measure, "US-ASCII");
					switch (bp_measure[0]) {
					case 0x00://依從度

						// Masking with 0xFF reads the integer part as unsigned, so the byte 0xC8
						// shows as 200 here; the other cases read it signed.
						int intValue_complian = bp_measure[1] & 0xFF; //整數
						int wincomplian = bp_measure[2];
						
						String stringValue_complian = Integer.toString(intValue_complian) + "." + Integer
								.toString(wincomplian).substring(0, 1);
						compliance_percentage.setText(stringValue_complian);

						break;
					case 0x01://屬性圓圈
						int intValue_bodyfat = bp_measure[1];
						int winbodyfat = bp_measure[2];
						String stringValue_bodyfat = Integer.toString(intValue_bodyfat) + "." + Integer
								.toString(winbodyfat).substring(0, 1);
						bodyfat.setText(stringValue_bodyfat);
						// Progress carries both parts at a scale of 100 per whole unit, so the
						// bar's maximum must use the same scale.
						circle_progress_bar.setProgress(winbodyfat+intValue_bodyfat*100);
						break;
					case 0x02://水
						int bodywaterV = bp_measure[1];
						int winbodywater = bp_measure[2];
						String stringbodywaterV = Integer.toString(bodywaterV) + "." + Integer.toString(winbodywater)
								.substring(0, 1) + "%";
						bodywater.setText(stringbodywaterV);
						break;
					case 0x03://肌肉
						int musclecontentv = bp_measure[1];
						int winmusclecontent = bp_measure[2];
						String stringmusclecontentv = Integer.toString(musclecontentv) + "." + Integer
								.toString(winmusclecontent).substring(0, 1) + "kg";
						musclecontent.setText(stringmusclecontentv);
						break;
					case 0x04://骨头
						int bonecontentV = bp_measure[1];
						int winbonecontent = bp_measure[2];

						String stringbonecontent = Integer.toString(bonecontentV) + "." + Integer.toString(winbonecontent)
								.substring(0, 1) + "kg";
						bonecontent.setText(stringbonecontent);
						break;

					case 0x05: //蛋白质
						int proteinV = bp_measure[1];
						int winprotein = bp_measure[2];
						String stringprotein = Integer.toString(proteinV) + "." + Integer.toString(winprotein)
								.substring(0, 1) + "kg";
						protein.setText(stringprotein);
						break;

					// Unknown type bytes are ignored without touching any view.
					default:
						break;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;

			case CowConst.MSG_OEM_COMMAND:
				byte[] bpMeasureList = data.getByteArray(CowConst.EXTRA_VALUE);
				Log.d(TAG, "MSG_BP_MEASURE_CHAR_CHANGED [" + CowConst.convertBytesToHexString(bpMeasureList) + "]");

				vibrator.vibrate(VIBRATE_INT);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
				break;

			// Device information is read one field at a time. Each reply stores its value and
			// requests the next one, in the order manufacturer, model, serial, hardware, firmware,
			// software.
			case CowConst.MSG_DEVICEINFO_MANUFACTURER: // 设备信息：制造商
				String mfInfo = data.getString(CowConst.EXTRA_STRING, "");
				Log.d(TAG, "MSG_DEVICEINFO_MANUFACTURER [" + mfInfo + "]");
				currentDeviceInfo.setManufacturerNameValue(mfInfo);

				// If the read throws, for example because the service is unbound, the exception is
				// swallowed and the chain stops at this field.
				try {
					mService.readDeviceModelNum();
				} catch (Exception ignore) {
				}
				break;

			case CowConst.MSG_DEVICEINFO_MODELNUM: // 设备信息：型号
				String mdInfo = data.getString(CowConst.EXTRA_STRING, "");
				Log.d(TAG, "MSG_DEVICEINFO_MODELNUM [" + mdInfo + "]");
				currentDeviceInfo.setModelNumValue(mdInfo);

				try {
					mService.readDeviceSerialNum();
				} catch (Exception ignore) {
				}
				break;

			case CowConst.MSG_DEVICEINFO_SERIALNUMR: // 设备信息：序列号
				String rnInfo = data.getString(CowConst.EXTRA_STRING, "");
				Log.d(TAG, "MSG_DEVICEINFO_SERIALNUMR [" + rnInfo + "]");
				currentDeviceInfo.setSerialNumValue(rnInfo);

				try {
					mService.readDeviceHWRevNum();
				} catch (Exception ignore) {
				}
				break;

			case CowConst.MSG_DEVICEINFO_HWREV: // 设备信息：硬件版本
				String hwrevInfo = data.getString(CowConst.EXTRA_STRING, "");
				Log.d(TAG, "MSG_DEVICEINFO_HWREV [" + hwrevInfo + "]");
				currentDeviceInfo.setHardwareRevValue(hwrevInfo);

				try {
					mService.readDeviceFWRevNum();
				} catch (Exception ignore) {
				}
				break;

			case CowConst.MSG_DEVICEINFO_FWREV: // 设备信息：固件版本
				String fwrevInfo = data.getString(CowConst.EXTRA_STRING, "");
				Log.d(TAG, "MSG_DEVICEINFO_FWREV [" + fwrevInfo + "]");
				currentDeviceInfo.setFirmwareRevValue(fwrevInfo);

				try {
					mService.readDeviceSWRevNum();
				} catch (Exception ignore) {
				}
				break;

			// The software revision is the last field, so this case requests nothing further and
			// only vibrates.
			case CowConst.MSG_DEVICEINFO_SWREV: // 设备信息：软件版本
				String swrevInfo = data.getString(CowConst.EXTRA_STRING, "");
				Log.d(TAG, "MSG_DEVICEINFO_SWREV [" + swrevInfo + "]");
				currentDeviceInfo.setSoftwareRevValue(swrevInfo);

				vibrator.vibrate(VIBRATE_INT);

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
				break;

			default:
				Log.w(TAG, "msg.what " + msg.what);
				break;
			}

			// Returning true marks every message as handled, including unknown ones, which are
			// only logged.
			return true;
		}
	});

	/**
	 * Stays null until onServiceConnected runs and after onServiceDisconnected; calls made through
	 * it before binding completes throw.
	 */
	private BPSensorService mService = null;

	/**
	 * 服务连接状态监听
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// The binder is cast to the service's LocalBinder, which works only because the service
		// runs in this process.
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((BPSensorService.LocalBinder) rawBinder).getService();
			if (mService != null)
				mService.setActivityHandler(mHandler);
		}

		public void onServiceDisconnected(ComponentName classname) {
			// Disconnects the BLE link before dropping the reference, so the next binding starts
			// from a clean state.
			mService.disconnect();
			mService = null;
		}
	};

	private DeviceStatus mState = DeviceStatus.BLE_DEVICE_DISCONNECTED;
	private boolean mIsIntermediateMode = false;
	private Vibrator vibrator = null;
	public Button btnslect;

	/**
	 * Starting the service as well as binding it keeps it alive past unbindService until uninit
	 * calls stopService. bindService returns at once; mService is set later, in
	 * onServiceConnected.
	 */
	private void init() {
		Intent bindIntent = new Intent(getActivity(), BPSensorService.class);
		getActivity().startService(bindIntent);
		getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		getActivity().registerReceiver(bluetoothReceiver, filter);
	}

	@SuppressWarnings("deprecation")
	private void setUiState() {
		switch (mState) {
		case BLE_DEVICE_CONNECTED:
			Log.e(TAG, "BLE_DEVICE_CONNECTED");
			break;

		case BLE_DEVICE_DISCONNECTED:
			Log.e(TAG, "BLE_DEVICE_DISCONNECTED");

			break;

		case BP_PROFILE_READY:
			Log.e(TAG, "BP_PROFILE_READY");
			break;

		case BP_PROFILE_NONE:
			Log.e(TAG, "BP_PROFILE_NONE");
			break;

		default:
			Log.e(TAG, "wrong mState");
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SELECT_DEVICE:
			// A cancelled device list, or one that returns no intent, leaves the current
			// connection untouched.
			if (resultCode == Activity.RESULT_OK && data != null) {
				String deviceAddress = data.getStringExtra(CowConst.EXTRA_DEVICE_ADDRESS);
				// The address comes from the device list result; getRemoteDevice expects a valid
				// Bluetooth address string.
				mDevice = mAdapter.getRemoteDevice(deviceAddress);

				Log.e(TAG, "address=" + mDevice.getAddress());

				// The state is CONNECTING until the handler gets MSG_DEVICE_CONNECT, then moves on
				// to BP_PROFILE_READY or BP_PROFILE_NONE.
				mState = DeviceStatus.BLE_DEVICE_CONNECTING;
				updateUi();

				mService.connect(mDevice);
			}
			break;

		// Refusing the enable request closes the whole host activity, not just this fragment.
		case REQUEST_ENABLE_BT:
			if (resultCode != Activity.RESULT_OK) {
				Log.wtf(TAG, "BT not enabled");
				getActivity().finish();
			}
			break;

		default:
			Log.w(TAG, "wrong request code");
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		// mAdapter is used from here on without a null check, so the device needs Bluetooth
		// hardware.
		mAdapter = bluetoothManager.getAdapter();
		// When the request is taken, blocks the calling thread, polling every 50 ms, until the
		// adapter reports enabled; init() runs only after that. When it is refused, init() runs at
		// once and onResume asks the user.
		if (!mAdapter.isEnabled() && mAdapter.enable()) {
			do {
				SystemClock.sleep(50);
			} while (!mAdapter.isEnabled());
		}

		this.init();
		this.updateUi();

		// The vibrator is fetched after init; the handler uses it, and a service message handled
		// before this line would find it null.
		vibrator = (Vibrator) getActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@SuppressWarnings("deprecation") @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceStateBundle) {
		// Inflated with no parent, so layout params on the root view of test_fragment are not
		// applied.
		View v = inflater.inflate(R.layout.test_fragment, null);


		spinner = (Spinner) v.findViewById(R.id.mySpinner);
		membersAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, members);
		spinner.setAdapter(membersAdapter);//添充数据
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				((TextView) arg0.getChildAt(0)).setTextColor(Color.WHITE); // 获取TextView，然后设置颜色
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		btnslect = (Button) v.findViewById(R.id.btnslect);
		btnslect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				// With the adapter off, the user is asked to enable it, and the device list opens
				// on a later press once it is on. Both results arrive in onActivityResult.
				if (!mAdapter.isEnabled()) {
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				} else {
					Intent newIntent = new Intent(getActivity(), DeviceListActivity.class);
					startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
				}
			}
		});




		// Both menu buttons cast the host activity to MainFrameLayout, so the fragment must be
		// hosted by that activity type.
		menuBtn = (ImageButton) v.findViewById(R.id.menu_btn);
		mesBtn = (ImageButton) v.findViewById(R.id.xiaoxi_btn);

		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainFrameLayout)TestFragment.this.getActivity()).openLeftLayout();
			}
		});

		mesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainFrameLayout)TestFragment.this.getActivity()).openRightLayout();
			}
		});




		compliance_percentage = (TextView) v.findViewById(R.id.compliance_percentage);
		bodyfat = (TextView) v.findViewById(R.id.bodyfat);
		bodywater = (TextView) v.findViewById(R.id.bodywater);
		musclecontent = (TextView) v.findViewById(R.id.musclecontent);
		bonecontent = (TextView) v.findViewById(R.id.bonecontent);
		protein = (TextView) v.findViewById(R.id.protein);
		circle_progress_bar = (ProgressBar) v.findViewById(R.id.circle_progress_bar);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");
		// Asks again on every resume while Bluetooth is off, so refusing it leads to the activity
		// finishing through onActivityResult.
		if (!mAdapter.isEnabled()) {
			Log.i(TAG, "onResume - BT not enabled yet");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}

		this.updateUi();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what init took, in reverse: the receiver, then the binding, then the started
		// service.
		this.uninit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView()");

		// Only a bound service can be told to disconnect. The receiver and service, which onCreate
		// takes, are released in onDestroy.
		if (mService != null) {
			mService.disconnect();
			mState = DeviceStatus.BLE_DEVICE_DISCONNECTED;
			btnslect.setText("連接裝置");
			setUiState();
		}

		super.onDestroyView();
	}

	private void uninit() {
		try {
			// unregisterReceiver throws if the receiver is not registered, which the catch turns
			// into a no-op.
			getActivity().unregisterReceiver(bluetoothReceiver);
		} catch (Exception ignore) {
		}

		getActivity().unbindService(mServiceConnection);
		getActivity().stopService(new Intent(getActivity(), BPSensorService.class));
	}
	/**
	 * 刷新状态
	 */
	private void updateUi() {
		// Posts setUiState to the main thread, so the receiver and the handler can both call it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setUiState();
			}
		});
	}
	// 关闭蓝牙，等它关闭后重新开启，再等待蓝牙开启
	@SuppressLint("NewApi") private void resetbluetooth() {
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is fetched again and stored, replacing the one set in onCreate.
		mAdapter = bluetoothManager.getAdapter();
		// A refused request is not waited on.
		if (mAdapter.disable()) {
			do {
				SystemClock.sleep(50);
			} while (mAdapter.isEnabled());
		}
		// Like the wait above, this loop has no timeout and returns only when the adapter reports
		// enabled.
		if (mAdapter.enable()) {
			do {
				SystemClock.sleep(50);
			} while (!mAdapter.isEnabled());
		}

	}

}
