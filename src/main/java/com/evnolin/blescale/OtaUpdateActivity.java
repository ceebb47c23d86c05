/*
 * Runs a firmware-over-the-air update of a Bluetooth LE device from a fragment. The user picks an
 * image file and a target device, and the download button then connects through the
 * OtaUpdateManager singleton, which reports back through the IOtaMessageListener callbacks below.
 * Those callbacks log progress and read the device's CS key block one entry at a time. The key
 * layout for the device's build id is looked up in an XML database on a background task, and the
 * address, crystal trim and root keys are kept in fields. When the manager reports the data
 * transfer state, a second background task reads the image, merges it with those fields and sends
 * the first chunk; the merge runs only once both the address and the trim are set.
 */
package com.evnolin.blescale;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.CALBEVEL.ble.jardemo.CsKeyXmlParser;
import com.CALBEVEL.ble.jardemo.CskeyItem;
import com.CALBEVEL.ble.jardemo.IOtaMessageListener;
import com.CALBEVEL.ble.jardemo.OtaUpdateManager;
import com.CALBEVEL.ble.jardemo.State;
import com.CALBEVEL.ble.jardemo.UserKeyConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The fragment passes itself as the listener in connect, so each callback method below runs in
 * response to the manager. The host activity must be a MainFrameLayout for the two header buttons
 * to work.
 */
public class OtaUpdateActivity extends Fragment implements IOtaMessageListener {

    public static final  String IMAGE_RESOURCE_ID = "iconResourceID";

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";


    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the scan
     * result from the file-chooser result.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private static final int REQUEST_SCAN_DEVICES = 2;

    private static final int REQUEST_CHOOSE_IMAGE_FILE = 3;

    /**
     * Target chosen in the device scan; startOta connects only when this is set.
     */
    private BluetoothDevice mBleDevice = null;

    /**
     * Path of the chosen .img file; it stays null until the chooser returns RESULT_OK, and
     * startDownloading does nothing while it is null.
     */
    private String mFilePath = null;

    /**
     * Address as colon-separated hex, set either by onBtAddressUpdate or from the CS block;
     * startDownloading requires it before merging.
     */
    private String mBtAddress;

    /**
     * -1 means not yet read, which a two-byte read can never produce because it gives 0 to 65535.
     */
    private int  mCrystalTrim = -1;

    /**
     * Lowercase hex string read from the CS block, passed into the image merge together with
     * mEncryptionRoot.
     */
    private String mIdentityRoot;

    private String mEncryptionRoot;

    private   TextView mCrystalTrimTextValue;

    /**
     * Last state passed to onOtaStateUpdate; it is written after the switch, so the switch still
     * sees the previous state.
     */
    private  State.OtaState mOtaState;


    private ProgressBar mProgressBar;
    private TextView mProgressingval;
    private TextView mDataField;
    private TextView mConnectionState;
    private TextView mBootloaderVersion;
    private TextView mBtAddressTextView;

    private TextView mFileName;

    private Button choose_file;
    private Button set_target;

    private Button mDownloadBtn;
    private Button mCancelDownloadBtn;
    private LinearLayout mBtloaderVersionLayout;
    private ScrollView mScrollView;

    /**
     * Lines appended since the log view was last cleared; showMessageLog compares it with the
     * view's maximum line count.
     */
    private int mMessageLine = 0;
    private CheckBox mChallengeResponse;

    private TextView mSelectedBleDevice;

    /**
     * Reloaded on every onResume; its confirmation method selects host validation and its upgrade
     * behaviour selects the application id.
     */
    private UserKeyConfiguration mUserConfig;

    private TextView btVersion;


    TextView tvItemName;

    public ImageButton menuBtn;//menuButton
    public ImageButton mesBtn;



    public static final String ITEM_NAME = "itemName" ;

    ImageView ivIcon;

    /**
     * Asks the user to turn Bluetooth on when there is no adapter or it is off; the fragment does
     * not wait for the answer.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager.getAdapter() == null || !bluetoothManager.getAdapter().isEnabled()) {

            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }



    /**
     * Binds the views and button handlers and initializes the OtaUpdateManager singleton. This
     * runs before onResume, whose loadUserKeyConfiguration calls getInstance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ota_update_activity, container, false);

        menuBtn = (ImageButton) view.findViewById(R.id.menu_btn_ota);
        mesBtn= (ImageButton) view.findViewById(R.id.xiaoxi_btn_ota);


        // Both header buttons cast the host activity to MainFrameLayout, so any other host type
        // throws ClassCastException on click.
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainFrameLayout)getActivity()).openLeftLayout();
            }
        });

        mesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainFrameLayout)getActivity()).openRightLayout();
            }
        });


        mProgressBar = (ProgressBar)view.findViewById(R.id.download_progress);
       mProgressingval = (TextView)view.findViewById(R.id.progress_indicator);
       mDataField = (TextView)view.findViewById(R.id.data_value);
        mConnectionState = (TextView)view.findViewById(R.id.connection_state);
        mFileName = (TextView)view.findViewById(R.id.img_file_name);
        mBootloaderVersion = (TextView)view.findViewById(R.id.ota_version);
        mScrollView = (ScrollView)view.findViewById(R.id.textview_scrollview);

        mDownloadBtn = (Button)view.findViewById(R.id.start_download);
        mCancelDownloadBtn = (Button)view.findViewById(R.id.cancel_download);
        mSelectedBleDevice = (TextView)view.findViewById(R.id.selected_ble_device);
        mBtloaderVersionLayout = (LinearLayout) view.findViewById(R.id.bootload_version_layout);

        // Initialize the OtaUpdaterManager which manages the communication with the Bluetooth LE device
        OtaUpdateManager.initialize(this.getActivity());


        // A freshly inflated log view is empty, so the line count starts again.
        mMessageLine = 0;

        mBtAddressTextView = (TextView)view.findViewById(R.id.device_address);
        btVersion = (TextView) view.findViewById(R.id.bootload_version);
        set_target = (Button) view.findViewById(R.id.set_target);
        set_target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scanDevices drops any current connection before the scan opens.
                OtaUpdateActivity.this.scanDevices();

            }
        });

        choose_file = (Button) view.findViewById(R.id.choose_file);
        choose_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chooser filtered to .img files, starting at the external storage root;
                // the chosen path comes back in onActivityResult.
                Intent intent = new Intent( getActivity(), ChooseImageFileDialog.class);
                intent.putExtra(ChooseImageFileDialog.FILTER, ".img");
                intent.putExtra(ChooseImageFileDialog.CURRENT_PATH, Environment.getExternalStorageDirectory().getPath());
                OtaUpdateActivity.this.startActivityForResult(intent, REQUEST_CHOOSE_IMAGE_FILE);
            }
        });

        mDownloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OtaUpdateActivity.this.startOta(v);
            }
        });

        mCancelDownloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OtaUpdateActivity.this.cancelOta(v);
            }
        });


        return view ;
    }

    /**
     * Prefers the configuration file at USER_KEYS_CONFIGURATION and falls back to the bundled
     * userkey resource, then applies it to the manager on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        mUserConfig = new UserKeyConfiguration();

        File file = new File(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        if(file.exists()) {
            mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        } else {
            mUserConfig.load(getResources().openRawResource(R.raw.userkey));
        }

        loadUserKeyConfiguration();
    }

    @Override
    public void onDestroy() {
        // quit the OTA update session when quit this app
        OtaUpdateManager.getInstance().destroy(this.getActivity());
        super.onDestroy();

    }

    /**
     * Disconnects first so that a new target can be picked; the scan result returns with
     * REQUEST_SCAN_DEVICES.
     */
    public void scanDevices() {

        OtaUpdateManager.getInstance().disconnect();

        final Intent intent = new Intent( getActivity(), DeviceScanActivity.class);
        startActivityForResult(intent, REQUEST_SCAN_DEVICES);
    }

    /**
     * Appends a time-stamped line to the log view and keeps it scrolled to the end. Null data is
     * ignored, and any exception from the views is printed and swallowed.
     */
    private void showMessageLog(String data) {
        if (data!=null) {
            try {
                boolean isScrolled =  true;

                // The post-increment compares the count before this message. With a maximum of 10
                // lines, the 11th call clears the view and resets the count to 0. It then appends
                // only that message and skips the scroll, since the view starts at the top again.
                if(mMessageLine++>=mDataField.getMaxLines()) {
                    mDataField.setText("");
                    mMessageLine = 0;
                    isScrolled =  false;
                }
                // Each line starts with the time in UK medium style, hours, minutes and seconds in
                // angle brackets.
                DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.UK);
                String formattedDate = df.format(new Date());

                mDataField.append("<" + formattedDate + "> ");
                mDataField.append(data);
                mDataField.append("\n");

                if(isScrolled) {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }   catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only connects to the chosen device; the download itself starts later, when onOtaStateUpdate
     * sees the data transfer state. A chosen file without a device does nothing here.
     */
    public void startOta(View view) {

        // Remove any existing bond with the target device
        try {
            // removeBond is not public API, so it is called through reflection. Any failure is
            // swallowed, including the NullPointerException thrown when mBleDevice is null.
            BluetoothDevice.class.getMethod("removeBond").invoke(mBleDevice);
        } catch (Exception e) {
        }

        // Start the download process
        if (mFilePath == null && mBleDevice == null) {
            String message = getResources().getString(R.string.choose_image_or_target_prompt);
            showMessageLog(message);
        } else if(mBleDevice != null) {

            // Connect to the target BLE device.
            OtaUpdateManager.getInstance().connect(mBleDevice, this);

            // Disabled so the connection is not started twice; the encryption-root state in
            // onOtaStateUpdate enables it again.
            mDownloadBtn.setEnabled(false);
        }
    }

    /**
     * Posts the cancel request to the UI thread, so this can also be called from another thread.
     */
    public void cancelOta(View view) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                OtaUpdateManager.getInstance().cancelDownload();

            }
        });


    }

    /**
     * Only upgrade behaviours 1 and 4 set an application on the chip, both to 1; any other value
     * leaves the manager unchanged.
     */
    private void setApplicationId() {
        if(mUserConfig.getUpgradeBehaviour() == 1) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        } else if(mUserConfig.getUpgradeBehaviour() == 4) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
    }

    /**
     * Progress resets to 0 of a maximum of 100, matching the percentage that onOtaProgressUpdate
     * passes in.
     */
    private void showOtaProgressbar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressingval.setVisibility(View.VISIBLE);
        mCancelDownloadBtn.setEnabled(true);
        mCancelDownloadBtn.setVisibility(View.VISIBLE);

        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
    }

    /**
     * Also disables both buttons. A new download then needs a fresh device selection or the
     * encryption-root state to enable the button again.
     */
    private void hideOtaProgressbar() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressingval.setVisibility(View.INVISIBLE);

        mDownloadBtn.setEnabled(false);
        mCancelDownloadBtn.setEnabled(false);
        mCancelDownloadBtn.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSE_IMAGE_FILE) {
            // A cancelled file choice keeps the previous path.
            if (resultCode == Activity.RESULT_OK) {
                mFilePath = data.getStringExtra(ChooseImageFileDialog.RETURN_PATH_RESULT);
                mFileName.setText(mFilePath);
            }
        } else if (requestCode == REQUEST_SCAN_DEVICES && data != null) {
            // The device is taken even from a non-OK result that carries data. Such a result
            // replaces the target but leaves the download button as it was.
            mBleDevice = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            mBtAddressTextView.setText(mBleDevice != null ? mBleDevice.getAddress() : "");

            if (resultCode == Activity.RESULT_OK) {
                // Only an OK scan enables download and clears the log for the new device.
                mDownloadBtn.setEnabled(true);
                mSelectedBleDevice.setText(mBleDevice.getName());
                mDataField.setText("");
            } else {
                if(mBleDevice == null) {
                    mSelectedBleDevice.setText("");
                }
            }
        }
    }

    /**
     * Starts the merge only when an image is chosen and both the address and the crystal trim are
     * known. With no image it does nothing and logs nothing.
     */
    private void startDownloading() {

        if (mFilePath != null) {
            if(mBtAddress != null && mCrystalTrim != -1) {
                new MergeCsKeysToImage().execute(mFilePath);
            } else {
                String message = getResources().getString(R.string.null_btaddress_xlst);
                showMessageLog(message);
            }
        }

    }

    /**
     * Reads the image file and hands it to the manager with the device's keys, off the UI thread.
     * On success it shows the progress bar and sends the first chunk; on failure it hides the
     * progress views.
     */
    private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {

        /**
         * Merge the CS Keys to image file
         */
        @Override
        protected Boolean doInBackground(String... filePath) {
            boolean rtn = false;

            int imageSize;
            byte[] binData;

            File imgFile = new File(filePath[0]);

            // The file length is cast to int, and the whole image is held in one array of that
            // size.
            imageSize = (int)imgFile.length();	// the length of the img file
            BufferedInputStream buf;

            binData = new byte [imageSize];

            try {
                buf = new BufferedInputStream(new FileInputStream(imgFile));
                buf.read(binData, 0, binData.length); //read file
                // The keys are taken from the fragment's fields at this moment, so the CS block
                // callbacks must already have filled them.
                rtn = OtaUpdateManager.getInstance().setImageData(binData, mBtAddress, mCrystalTrim, mIdentityRoot, mEncryptionRoot);

                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // False when the file cannot be opened or read, or when setImageData fails.
            return rtn;
        }

        /**
         * After completing background task
         *
         * @param isSuccess
         **/
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if(isSuccess) {
                OtaUpdateActivity.this.showOtaProgressbar();

                // Sends one chunk; a resume after a pause also goes through sendNextImageChunk, in
                // onOtaStateUpdate.
                OtaUpdateManager.getInstance().sendNextImageChunk();
            } else {
                OtaUpdateActivity.this.hideOtaProgressbar();
            }
        }
    }

    /**
     * To receive the target ble device's bluetooth address.
     *
     * @param address
     */
    public void onBtAddressUpdate(final String address) {
        // Kept for the merge guard in startDownloading as well as shown on screen.
        mBtAddress = address;
        mBtAddressTextView.setText(address);

        String message = getResources().getString(R.string.ble_read_btaddress) + getResources().getString(R.string.ble_ota_success);
        showMessageLog(message);
    }

    /**
     * To receive the target ble device's crystal trim value.
     *
     */
    public void onCrystalTrimUpdate(final int value) {
        // Any value other than -1 lets startDownloading proceed.
        mCrystalTrim = value;
    }

    /**
     * To receive the target ble device's identity root value.
     *
     */
    public void onIdentityRootUpdate(String value) {
        mIdentityRoot = value;
    }

    /**
     * To receive the target ble device's encryption root value.
     *
     */
    public void onEncryptionRootUpdate(String value) {
        mEncryptionRoot = value;
    }

    /**
     * To receive the bootloader version of the connected device
     * @param version
     */
    public void onBootloaderVersionUpdate(final String version) {
        mBootloaderVersion.setText(version);

        String message = getResources().getString(R.string.ble_read_boot_loader_version_desc) + getResources().getString(R.string.ble_ota_success);
        showMessageLog(message);

        mBtloaderVersionLayout.setVisibility(View.VISIBLE);
        btVersion.setText(version);
    }

    /**
     * To receive the messages from the OTA update manager
     *
     * @param errorMessageId
     */

    public void onOtaMessageUpdate(final int errorMessageId) {
        // Ids without their own string fall back to the raw id, so id 9 is logged as Error id:=9.
        String message = "Error id:=" + errorMessageId;
        switch(errorMessageId) {
            case 1:
                message = getString(R.string.error_message_id_readcskey_btaddress);
                break;
            case 2:
                message = getString(R.string.error_message_id_readcskey_xlst);
                break;
            case 3:
                message = getString(R.string.error_message_id_readcskey_idroot);
                break;
            case 4:
                message = getString(R.string.error_message_id_readcskey_encroot);
                break;
            case 5:
                message = getString(R.string.error_message_id_challenge_response);
                break;
            case 6:
                message = getString(R.string.error_message_id_enable_ota);
                break;
            case 7:
                message = getString(R.string.error_message_id_write_to_target);
                // A failed write to the target ends the progress display. The hide is posted to
                // the UI thread because it touches views.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        OtaUpdateActivity.this.hideOtaProgressbar();
                    }
                });

                break;
            case 8:
                message = getString(R.string.error_message_id_bl_transfercontrol_notification);
                break;
            case 10:
                message = getString(R.string.error_message_id_null_service);
                break;
            default:
                break;
        }

        showMessageLog(message);


    }


    /**
     * The connection sate of the target ble device.
     *
     * @param state
     */
    public void onConnectionStateUpdate(final int state) {
        // State 2 only logs the connection. State 4 hides progress and the bootloader version, and
        // -1 logs that the device lacks the OTA feature. Other values change nothing.
        if(state == 2) {
            mConnectionState.setText(R.string.connected);

            String message = getResources().getString(R.string.gatt_connected_desc);
            showMessageLog(message);
        } else if(state == 4) {
            hideOtaProgressbar();

            mConnectionState.setText(R.string.disconnected);
            mDownloadBtn.setEnabled(false);
            mCancelDownloadBtn.setEnabled(false);
            mCancelDownloadBtn.setVisibility(View.GONE);

            mBtloaderVersionLayout.setVisibility(View.GONE);
        } else if(state == -1) {
            mConnectionState.setText(R.string.disconnected);
            mDownloadBtn.setEnabled(false);
            mCancelDownloadBtn.setEnabled(false);
            mCancelDownloadBtn.setVisibility(View.GONE);

            String message = getResources().getString(R.string.ble_not_support_ota_feature);
            showMessageLog(message);
        }
    }

    /**
     * To receive the download OTA session state info
     *
     * @param state
     */
    public void onOtaStateUpdate(final State.OtaState state) {
        // Logs each session state and drives the buttons. The data transfer state is where the
        // image merge or a resumed chunk begins.
        switch(state) {
            case STATE_OTA_INIT_READ_BT_ADDRESS:
                String message = getResources().getString(R.string.ble_read_btaddress);
                showMessageLog(message);
                break;

            case STATE_OTA_SET_MODE:
                message = getResources().getString(R.string.ble_boot_loader_mode);
                showMessageLog(message);
                break;

            case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
                // Re-enables the button that startOta disabled.
                mDownloadBtn.setEnabled(true);
                break;

            case STATE_OTA_DATA_TRANSFER:
                message = getResources().getString(R.string.ble_downloading_desc);
                showMessageLog(message);

                // mOtaState still holds the previous state here. A transfer that follows a pause
                // therefore resumes with the next chunk instead of merging the image again.
                if (mOtaState == State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER) {
                    OtaUpdateManager.getInstance().sendNextImageChunk();
                } else {
                    startDownloading();
                }
                break;

            case STATE_OTA_SET_TRANSFER_COMPLETE:
                // Hide the progress bar if the image transfer completed.
                hideOtaProgressbar();

                message = getResources().getString(R.string.ble_download_complete_desc);
                showMessageLog(message);
                try {
                    // Removes the bond again after completion, using the same reflective call as
                    // startOta and swallowing any failure.
                    BluetoothDevice.class.getMethod("removeBond").invoke(mBleDevice);
                } catch (Exception e) {
                }

                BluetoothManager bluetoothManager =(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

                if(bluetoothManager.getAdapter() != null)
                {
                    // Turn Bluetooth off
                    bluetoothManager.getAdapter().disable();
                    // Bluetooth is turned off, and then the calling thread blocks for 1500 ms.
                    SystemClock.sleep(1500);
                }

                break;

            case STATE_OTA_PAUSE_DATA_TRANSFER:
                message = getResources().getString(R.string.ble_download_paused_desc);
                showMessageLog(message);
                break;

            case STATE_OTA_ABORT_DATA_TRANSFER:
                // Hide the progress bar if the image transfer was cancelled.
                hideOtaProgressbar();

                message = getResources().getString(R.string.ble_download_cancelled_desc);
                showMessageLog(message);
                break;

            case STATE_OTA_INIT_READ_CHALLENGE:
                message = getResources().getString(R.string.ble_read_challenge_key);
                showMessageLog(message);
                break;

            case STATE_OTA_WRITE_RESPONSE:
                message = getResources().getString(R.string.ble_respond_challenge_key);
                showMessageLog(message);
                break;
            case STATE_OTA_INIT_READ_CS_BLOCK:
                message = getResources().getString(R.string.ble_read_cs_block);
                showMessageLog(message);
                break;
            default:
                break;
        }

        // Stored last so that the next call can tell which state came before it.
        mOtaState = state;
    }

    /**
     * After successfully download an image chunk to target, update the progress bar
     * @param totalNumber
     * @param sendNumber
     */
    public void onOtaProgressUpdate(final int progressValue, final int totalNumber, final int sendNumber) {
        // For example, progress 45, total 2000 and sent 900 show as 45%,total=2000,sent=900 bytes.
        mProgressBar.setProgress(progressValue);
        mProgressingval.setText(String.format("%d",progressValue) + "%" + "," + String.format("total=%d,sent=%d bytes", totalNumber, sendNumber));
    }


    /**
     * Receive the target device bond state
     */
    public void onBondStateUpdate(final int state) {
        // States 16 and 15 get their own messages; every other value is logged as not bonded.
        if(state == 16) {
            String message = getResources().getString(R.string.ble_bonded_state_desc);
            showMessageLog(message);
        } else if(state == 15) {
            String message = getResources().getString(R.string.ble_bonding_desc);
            showMessageLog(message);
        } else {
            String message = getResources().getString(R.string.ble_nobond_desc);
            showMessageLog(message);
        }
    }

    /**
     * To receive the DFU controls status info from the target ble device
     * @param status
     */
    public void onOtaTransferControlStatus(short status) {
        // Each listed status code maps to a log message; any other code is logged as unknown.
        switch(status) {
            case 15:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_inprogress));
                break;

            case 4:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_completed));

                break;

            case 3:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_paused));
                break;

            case 5:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_failed));
                break;

            case 6:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_aborted));
                break;

            case 1:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_ready));
                break;

            default:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_unknown));
                break;
        }
    }

    /**
     * Receive the read data from the target device's CS KEY block
     * @param value
     */
    public void onCsBlockData(byte[] value) {
        // Decodes one CS block entry according to the current read state, stores it and records it
        // for the image merge, then asks for the next entry. Null or empty data posts no next
        // read, so the chain stops there.
        int buildId;
        String root;
        String recv;
        String btAddress;

        if (value != null && value.length != 0) {

            final State.ReadCsBlockState state = State.getReadCsBlockState();
            if (state != null) {

                switch (state) {

                    case READ_CS_BLOCK_BUILD_ID:
                        // Little-endian 16-bit value
                        buildId = value.length >= 2 ? ((value[1] & 0xFF) << 8) | (value[0] & 0xFF) : 0;

                        // Parsed on a background task because it reads the key database XML.
                        new LoadCskeysFromXmlFileTask().execute(buildId);

                        // The task continues the CS block reading when the keys are loaded
                        return;

                    case READ_CS_BLOCK_BT_ADDRESS:
                        recv = "";

                        // Bytes are read back to front, each followed by a colon, so {0x11, 0x22,
                        // 0x33} gives 33:22:11:, and the trailing colon is cut next.
                        for (int i = value.length - 1; i >= 0; i--) {
                            recv += String.format("%02X:", value[i]);
                        }

                        // The guard above ensures at least one byte, so there is always a colon to
                        // drop.
                        btAddress = recv.substring(0, recv.length() - 1);

                        mBtAddress = btAddress;
                        mBtAddressTextView.setText(btAddress);
                        setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), value);
                        break;

                    case READ_CS_BLOCK_XLST:
                        if (value.length >= 2) {
                            // Little-endian like the build id. A value shorter than two bytes
                            // leaves mCrystalTrim unchanged and records nothing.
                            mCrystalTrim = ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);

                            setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), value);
                        }

                        break;

                    case READ_CS_USER_KEY:
                        break;

                    case READ_CS_BLOCK_IDENTITY_ROOT:
                        root = "";
                        // Bytes become lowercase hex in order, so {0x0A, 0xFF} gives 0aff.
                        for (byte bb : value) {
                            root += String.format("%02x", bb);
                        }

                        mIdentityRoot = root;

                        setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), value);

                        break;

                    case READ_CS_BLOCK_ENCRYPTION_ROOT:
                        root = "";
                        for (byte bb : value) {
                            root += String.format("%02x", bb);
                        }
                        mEncryptionRoot = root;

                        setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), value);
                        break;

                    default:
                        showMessageLog(getResources().getString(R.string.invalid_csblock_id));
                        break;
                }

                // The state is advanced and the next block read on the UI thread, one entry per
                // callback, so each block is requested only after the previous one is handled.
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        OtaUpdateManager.getInstance().setNextReadCsBlockState();
                        OtaUpdateManager.getInstance().readNextCsBlock();
                    }
                });
            }
        }
    }

    /**
     * To receive the OTA UPDATE ENABLED NOTIFICATION from device
     * @param value
     */
    public void onOtauEnabled(boolean value) {
        // Make the ble device to accept OTA image files.
        OtaUpdateManager.getInstance().enableOTAMode();

        // OTA mode was requested above whatever the flag's value; the start is logged after that
        // request.
        String message = getResources().getString(R.string.ota_started);
        this.showMessageLog(message);
    }

    /**
     * To receive the OTAU STARTED NOTIFICATION from device
     */
    public void onOtauStarted() {
        // Sets the application id before the transfer is marked in progress, both on the UI
        // thread.
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                OtaUpdateActivity.this.setApplicationId();
                OtaUpdateManager.getInstance().setTransferControlInProgress();
            }
        });

    }

    /**
     * To start read data from the target device's CS KEY block
     */
    public void onReadCsBlock() {
        // Starts the CS block chain, which onCsBlockData then continues entry by entry.
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                OtaUpdateManager.getInstance().readNextCsBlock();
            }
        });
    }

    /**
     * Confirmation methods 2 and 4 turn host validation on; every other value turns it off.
     */
    private void loadUserKeyConfiguration() {
        if(mUserConfig.getConfirmationMethod() != 2
                && mUserConfig.getConfirmationMethod() != 4) {
            OtaUpdateManager.getInstance().setHostValidation(false);
        } else {
            OtaUpdateManager.getInstance().setHostValidation(true);
        }
    }

    /**
     * Finds the CS key layout for a build id and gives the list to the manager. It uses the file
     * at CSKEY_XML_FILE when that exists, and the bundled cskey_db resource otherwise.
     */
    private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {

        private String mXmlFilepath;

        @Override
        protected Boolean doInBackground(Integer... buildId) {
            Boolean rtn;

            Log.e("OTAUpdateActivity", "Pskey build id is:" + buildId[0]);
            // A build id of 0 or less returns false, for example the 0 from a one-byte block.
            // onPostExecute then reads nothing further, and the chain stops.
            if (buildId[0] <= 0) {
                Log.e("OTAUpdateActivity", "Pskey BUILDID is not right," + buildId);
                rtn = false;
            } else {
                File file = new File(CsKeyXmlParser.CSKEY_XML_FILE);
                InputStream is =null;

                try {


                    CsKeyXmlParser parser = new CsKeyXmlParser();
                    // Starts as the default name and is replaced by the real path only when the
                    // shared file is used.
                    mXmlFilepath = getResources().getString(R.string.default_cskey_db_xml);


                    if(file.exists()) { // the cskey_db.xml exists in the shared folder

                        is  = new FileInputStream(file);
                        // A null or empty list counts as not found, and the chain stops as it does
                        // for a missing file.
                        ArrayList<CskeyItem> list =(ArrayList<CskeyItem>)parser.parse(is, buildId[0]);
                        mXmlFilepath = file.getPath();

                        is.close();
                        is = null;


                            if(list != null) {
                                if (list.size() <= 0) {
                                    String message = getResources().getString(R.string.cskey_db_xml_not_found);
                                    showMessageLog(message);
                                    rtn = false;
                                } else {
                                    OtaUpdateManager.getInstance().setCskeyList(list);
                                    rtn = true;
                                }
                            } else {
                                String message = getResources().getString(R.string.cskey_db_xml_not_found);
                                showMessageLog(message);
                                rtn = false;
                            }

                    } else {
                        is = getResources().openRawResource(R.raw.cskey_db);

                        ArrayList<CskeyItem> list =(ArrayList<CskeyItem>)parser.parse(is, buildId[0]);

                        is.close();
                        is = null;

                        if(list != null) {
                            if (list.size() <= 0) {
                                String message = getResources().getString(R.string.cskey_db_xml_not_found);
                                showMessageLog(message);
                                rtn = false;
                            } else {
                                OtaUpdateManager.getInstance().setCskeyList(list);
                                rtn = true;
                            }
                        } else {
                            String message = getResources().getString(R.string.cskey_db_xml_not_found);
                            showMessageLog(message);
                            rtn = false;
                        }
                    }


                } catch (FileNotFoundException e1 ) {
                    String message = getResources().getString(R.string.cskey_db_xml_not_found);
                    showMessageLog(message);

                    // Each handler closes a stream left open by a failed parse before returning
                    // false.
                    if(is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            rtn = false;
                            return rtn;
                        }

                    }

                    e1.printStackTrace();
                    rtn = false;
                } catch (XmlPullParserException e1 ) {
                    String message = getResources().getString(R.string.cskey_db_xml_parsed_error);
                    showMessageLog(message);

                    if(is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    e1.printStackTrace();
                    rtn = false;
                } catch (IOException e1 ) {
                    String message = getResources().getString(R.string.cskey_db_xml_io_error);
                    showMessageLog(message);

                    if(is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    e1.printStackTrace();
                    rtn = false;
                }
            }

            return rtn;
        }

        /**
         * After completing background task
         *
         * @param rtn
         * **/
        @Override
        protected void onPostExecute(Boolean rtn) {
            // On success the state moves past the build id and the next block is read, resuming
            // the chain that onCsBlockData left to this task.
            if(rtn) {
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            }
        }
    }

    /**
     * Set the CS KEY values to OtaUpdateManager
     * @param keyId: the key id
     * @param  values: key value
     */
    private void setMergedCskeyValue(int keyId, byte[] values) {
        // Copies a read block into a new CskeyItem built from the first list entry with the same
        // id, and hands it to the manager. Nothing is added when there is no list, no matching id,
        // or no value array.
        ArrayList<CskeyItem> mergedCskeyList = null;
        CskeyItem mergedCskeyItem = null;


        mergedCskeyList = OtaUpdateManager.getInstance().getCskeyList();

        if(mergedCskeyList != null) {
            for (CskeyItem entry : mergedCskeyList) {
                if (entry.id == keyId) {

                    mergedCskeyItem = new CskeyItem(entry.name, entry.id, entry.offset, entry.length);
                    if (mergedCskeyItem.value == null) {
                        break;
                    }
                    // Copies only up to the shorter length; for example, a 6-byte address into an
                    // 8-byte value fills just the first 6 bytes.
                    System.arraycopy(values, 0, mergedCskeyItem.value, 0,
                            Math.min(values.length, mergedCskeyItem.value.length));
                    OtaUpdateManager.getInstance().addMergedCskeyItem(mergedCskeyItem);

                    break;
                }
            }
        }
    }

}
