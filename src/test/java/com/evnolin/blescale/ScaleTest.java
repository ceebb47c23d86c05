/*
 * Drives the scale screen under Robolectric: each test powers ScaleDevice peripherals on the
 * shadow adapter, clicks the select button to open DeviceListActivity, taps a row and returns its
 * result, then checks the screen, its service and the devices. The helpers chain in a fixed order,
 * connect to pick to openList and tap, so a test that needs a link calls connect first. Device
 * answers are posted to the main looper and reach the app only after Host.idle, so every assertion
 * on them follows an idle. Private TestFragment state (mState, mServiceConnection,
 * currentDeviceInfo) is read by reflection through field.
 */
package com.evnolin.blescale;

import static com.evnolin.blescale.CowConst.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnolin.blescale.devices.ScaleDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The scale screen, run from the app's start (MainFrameLayout showing TestFragment). */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    /**
     * A is the scale every connecting test uses; C is built with the third constructor flag set to
     * true in the pick test, and is later reused as a classic-type device.
     */
    private static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", C = "00:11:22:33:44:03";
    private MainFrameLayout activity;

    @Before
    public void start() {
        // Runs before each test, so button text and screen state never carry over from one test to
        // the next.
        activity = Host.start();
    }

    @Test
    public void pickListsDiscoverableScalesOnceAndReturnsTheTappedAddress() {
        // Rows are expected for A and B only, each as name, newline, address, and once each
        // although openList waits 300 ms before the list is read; C, whose third flag is true, is
        // expected to be missing.
        on(new ScaleDevice(A, "Scale A", false, true));
        on(new ScaleDevice(B, "Scale B", false, true));
        on(new ScaleDevice(C, "Scale C", true, true));
        Host.Started<DeviceListActivity> list = openList();
        assertEquals(Arrays.asList("Scale A\n" + A, "Scale B\n" + B), rows(list));

        // The scan button toggles: the first click is expected to stop the scan that opening the
        // list started, leaving no LE scan callbacks, and the second click to register one again.
        list.activity.findViewById(R.id.buttonScan).performClick();
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        list.activity.findViewById(R.id.buttonScan).performClick();
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());

        // Tapping B's row is expected to stop the scan and finish the list with RESULT_OK and B's
        // address under EXTRA_DEVICE_ADDRESS.
        tap(list, B);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(list.activity).getResultCode());
        assertEquals(B, shadowOf(list.activity).getResultIntent().getStringExtra(EXTRA_DEVICE_ADDRESS));

        // With the adapter disabled, the same select button is expected to ask for
        // ACTION_REQUEST_ENABLE instead of opening the list.
        shadowOf(adapter()).setEnabled(false);
        button().performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void connectEnablesOemDataNotifications() throws Exception {
        ScaleDevice scale = connect(true);
        assertTrue(scale.isConnected());
        // After discovery the app is expected to write ENABLE_NOTIFICATION_VALUE to the CCC of the
        // OEM data characteristic; cccValue returns the last value written there.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, scale.cccValue(UUID_CHAR_OEM_DATA));
        assertEquals("已連接", button().getText().toString());
        // mState is compared through toString, so this test needs no access to its enum type.
        assertEquals("BP_PROFILE_READY", field(screen(), "mState").toString());
    }

    @Test
    public void scaleWithoutOemServiceLeavesNoProfileAndBluetoothOn() throws Exception {
        // With withOem false, the screen is expected to stay in BP_PROFILE_NONE without turning
        // the adapter off.
        connect(false);
        assertEquals("BP_PROFILE_NONE", field(screen(), "mState").toString());
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void measurementRecordsFillTheirFields() {
        ScaleDevice scale = connect(true);
        // type 0x00 reads its integer byte unsigned; every tenth digit is the first digit of byte 2
        byte[][] records = {{0x00, (byte) 200, 25}, {0x01, 23, 4}, {0x02, 55, 1}, {0x03, 30, 2}, {0x04, 3, 1},
                {0x05, 18, 3}};
        // Records 0x00 to 0x05 fill the six fields in the order fields() reads them; for example
        // {0x03, 30, 2} is shown as 30.2kg.
        for (byte[] record : records) {
            scale.sendOemData(record);
        }
        Host.idle();
        List<String> shown = Arrays.asList("200.2", "23.4", "55.1%", "30.2kg", "3.1kg", "18.3kg");
        assertEquals(shown, fields());
        assertEquals(2304, ((ProgressBar) screen().getView().findViewById(R.id.circle_progress_bar)).getProgress());

        // Type 0x06 is expected to be ignored, so all six fields keep the values shown above.
        scale.sendOemData(new byte[] {0x06, 40, 1});
        Host.idle();
        assertEquals(shown, fields());
    }

    @Test
    public void losingTheLinkResetsTheButtonAndLeavingReleasesTheService() throws Exception {
        ScaleDevice scale = connect(true);
        // The device ends the link itself, and the app sees the disconnect only after the idle.
        scale.dropLink();
        Host.idle();
        assertEquals("連接裝置", button().getText().toString());

        pick(A);
        assertEquals("已連接", button().getText().toString());
        // The state broadcast is sent while the link is still up, so only the adapter-off handling
        // can reset the button here.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.idle();
        assertEquals("連接裝置", button().getText().toString());

        // Captured before leaving, because leaving is expected to unbind this same connection
        // object.
        Object connection = field(screen(), "mServiceConnection");
        activity.findViewById(R.id.btn02).performClick();
        Host.idle();
        assertFalse(scale.isConnected());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getUnboundServiceConnections().contains(connection));
        assertEquals(BPSensorService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void deviceInformationChainFillsTheDataset() throws Exception {
        connect(true);
        // One call is expected to start a chain of reads (manufacturer, model, serial, hardware,
        // firmware, software); the single idle has to run the whole chain, since each answer
        // arrives posted.
        Host.service().readDeviceManufacturer();
        Host.idle();
        assertEquals(Arrays.asList("Evnolin", "BS-100", "001122334401", "HW 1.2", "FW 3.4", "SW 5.6"), info());
    }

    @Test
    public void aScaleWithoutBatteryServiceOrWithAFailingInfoReadStaysConnected() throws Exception {
        ScaleDevice scale = on(new ScaleDevice(A, "Scale", false, true));
        scale.leaveOut(UUID_SERVICE_BATTERY);
        scale.forget(UUID_CHAR_DEVICE_INFO_MODEL_NUMBER);
        pick(A);
        Host.service().readBatteryLevel();
        Host.service().readDeviceManufacturer();
        Host.idle();
        // The refused model read is expected to leave an empty slot while the chain still goes on
        // to serial and the later reads.
        assertEquals(Arrays.asList("Evnolin", "", "001122334401", "HW 1.2", "FW 3.4", "SW 5.6"), info());
        assertTrue(scale.isConnected());
        assertEquals("已連接", button().getText().toString());
    }

    @Test
    public void serviceCallsReachTheConnectedScale() {
        ScaleDevice scale = connect(true);
        BPSensorService service = Host.service();
        final Map<Integer, Bundle> got = new HashMap<Integer, Bundle>();
        // Replaces the screen's handler so each reply is recorded by its what code; the Bundle is
        // copied because Looper recycles the Message after dispatch.
        service.setActivityHandler(new Handler(msg -> {
            got.put(msg.what, new Bundle(msg.getData()));
            return true;
        }));

        service.readBatteryLevel();
        Host.idle();
        assertArrayEquals(new byte[] {85}, got.get(MSG_BATTERY_LEVEL).getByteArray(EXTRA_VALUE));
        // Each request is idled before the next one, because the peripheral refuses a new request
        // while one is still pending.
        service.writeOEMCommand(new byte[] {7});
        Host.idle();
        service.readOEMCommand();
        Host.idle();
        assertArrayEquals(new byte[] {7}, got.get(MSG_OEM_COMMAND).getByteArray(EXTRA_VALUE));
        service.writeOEMData(new byte[] {1, 2, 3});
        Host.idle();
        service.readOEMData();
        Host.idle();
        assertArrayEquals(new byte[] {1, 2, 3}, got.get(MSG_OEM_DATA).getByteArray(EXTRA_VALUE));
        service.writeDeviceName("Kitchen".getBytes());
        Host.idle();
        // A name write sends no message that is checked here, so the value is checked on the
        // device side.
        assertArrayEquals("Kitchen".getBytes(), scale.value(UUID_CHAR_DEVICE_NAME));

        scale.setRssi(-47);
        service.readRssi();
        Host.idle();
        assertEquals(-47, got.get(MSG_GAP_RSSI).getInt(EXTRA_RSSI));

        service.enableBloodPressureNoti();
        Host.idle();
        service.enableBloodPressureIndication();
        Host.idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                scale.cccValue(UUID_CHAR_BLOOD_PRESSURE_INT_CUFF));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                scale.cccValue(UUID_CHAR_BLOOD_PRESSURE_MEASUREMENT));

        // C is fetched as a plain remote device and typed classic, so isBLEDevice has to tell it
        // apart from the scale's LE device.
        BluetoothDevice classic = adapter().getRemoteDevice(C);
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        assertTrue(service.isBLEDevice(scale.getDevice()));
        assertFalse(service.isBLEDevice(classic));

        // The shadow is first marked as bonded so that removeBond has a bond to clear.
        shadowOf(scale.getDevice()).setCreatedBond(true);
        shadowOf(scale.getDevice()).setBondState(BluetoothDevice.BOND_BONDED);
        service.removeBond(scale.getDevice());
        assertEquals(BluetoothDevice.BOND_NONE, scale.getDevice().getBondState());
    }

    // ----- driving the app -----

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Powers the scale before any list is opened, so it can answer the scan that openList starts.
     */
    private static ScaleDevice on(ScaleDevice scale) {
        scale.turnOn();
        return scale;
    }

    private TestFragment screen() {
        return (TestFragment) Host.screen(activity);
    }

    private TextView view(int id) {
        return (TextView) screen().getView().findViewById(id);
    }

    private TextView button() {
        return view(R.id.btnslect);
    }

    private List<String> fields() {
        List<String> texts = new ArrayList<String>();
        for (int id : new int[] {R.id.compliance_percentage, R.id.bodyfat, R.id.bodywater, R.id.musclecontent,
                R.id.bonecontent, R.id.protein}) {
            texts.add(view(id).getText().toString());
        }
        return texts;
    }

    /** btnslect opens the device list; the scan runs long enough to see every advertiser. */
    private Host.Started<DeviceListActivity> openList() {
        button().performClick();
        Host.Started<DeviceListActivity> list = Host.runStarted(activity, DeviceListActivity.class);
        Host.idleFor(300);
        return list;
    }

    private static List<String> rows(Host.Started<DeviceListActivity> list) {
        ListView view = (ListView) list.activity.findViewById(R.id.scanListView);
        List<String> rows = new ArrayList<String>();
        // Reads the adapter's items rather than the ListView's children, so rows that are not laid
        // out still count.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            rows.add((String) view.getAdapter().getItem(i));
        }
        return rows;
    }

    private static void tap(Host.Started<DeviceListActivity> list, String address) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Matches on the address suffix, since each row ends with its address; an address with
            // no row clicks nothing.
            if (rows.get(i).endsWith(address)) {
                shadowOf((ListView) list.activity.findViewById(R.id.scanListView)).performItemClick(i);
            }
        }
    }

    private void pick(String address) {
        Host.Started<DeviceListActivity> list = openList();
        tap(list, address);
        // The idle lets the posted connection and discovery answers run before the caller asserts.
        list.returnResult();
        Host.idle();
    }

    private ScaleDevice connect(boolean withOem) {
        // Always uses address A; withOem goes to the constructor's fourth flag, which the tests
        // use to offer or withhold the OEM service.
        ScaleDevice scale = on(new ScaleDevice(A, "Scale", false, withOem));
        pick(A);
        return scale;
    }

    private List<String> info() throws Exception {
        DeviceInfoDataset info = (DeviceInfoDataset) field(screen(), "currentDeviceInfo");
        return Arrays.asList(info.getManufacturerNameValue(), info.getModelNumValue(), info.getSerialNumValue(),
                info.getHardwareRevValue(), info.getFirmwareRevValue(), info.getSoftwareRevValue());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so the field must be declared on
        // TestFragment itself; an inherited field throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
