/*
 * Runs whole updates from the start screen against an OtaTargetDevice and checks what it received
 * and what the update screen showed. Each test opens the screen with showScreen() and makes both
 * choices with choose(), which returns results without running the chooser screens. It then taps
 * start and idles the looper so the whole update runs in one go. startTransfer instead stops
 * partway, so a test can cancel or break the link mid-transfer. assertUpdated gathers the checks
 * for a finished update.
 */
package com.evnolin.blescale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.CALBEVEL.ble.jardemo.CsKeyXmlParser;
import com.CALBEVEL.ble.jardemo.OtaUpdateManager;
import com.evnolin.blescale.devices.OtaTargetDevice;
import com.evnolin.blescale.devices.ScaleDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The update screen, run from the app's start against the update target stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    private MainFrameLayout activity;
    private View screen;
    private OtaTargetDevice target;
    private byte[] image;

    @Before
    public void openUpdateScreen() {
        activity = Host.start();
        // A fresh target for each test; tests set its fields to pick the mode and checks it will
        // need before the screen is opened.
        target = new OtaTargetDevice("00:02:5B:12:34:56", "OTA target");
    }

    private void showScreen() {
        activity.findViewById(R.id.btn03).performClick();
        Host.idle();
        // Keeps the fragment's root view, since the update screen's widgets are looked up there
        // rather than in the activity.
        screen = Host.screen(activity).getView();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String log() {
        return text(R.id.data_value);
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /** Picks the target and an image of 2013 bytes as the host would hand back their screens' results. */
    private void choose() throws IOException {
        // The target is turned on before anything is picked; the connect inside the update needs
        // it to be on.
        target.turnOn();
        screen.findViewById(R.id.set_target).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Delivers the target straight to the screen's result handler as if the scan screen had
        // returned it, so the scan is never run.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, target.getDevice()));
        image = new byte[2013];
        // A fixed seed gives the same 2013 bytes on every run, so the byte-for-byte comparison is
        // repeatable.
        new Random(7).nextBytes(image);
        File file = new File(Environment.getExternalStorageDirectory(), "fw.img");
        write(file, image);
        screen.findViewById(R.id.choose_file).performClick();
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(ChooseImageFileDialog.RETURN_PATH_RESULT, file.getPath()));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Creates missing folders first; this lets the same helper write the key table and
        // configuration file at their fixed paths.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /** Taps a button as a user can: only while it is shown and enabled. */
    private void tap(int id) {
        View button = screen.findViewById(id);
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
    }

    private void startUpdate() {
        tap(R.id.start_download);
        Host.idle();
    }

    /** Updates a target that starts in application mode, running the main looper until it has 200 image bytes. */
    private void startTransfer() throws IOException {
        showScreen();
        choose();
        tap(R.id.start_download);
        // Runs one main-looper task at a time and stops once 200 bytes have arrived, so the update
        // is still running. The 5000-task cap makes a stalled transfer fail instead of looping
        // forever.
        for (int task = 0; target.received().length < 200; task++) {
            assertTrue("transfer stalled", task < 5000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void assertUpdated(byte[] expected) {
        // Finished means the target reports completion and holds exactly the expected bytes. The
        // log shows the completion message and the progress bar is hidden.
        assertTrue(target.isComplete());
        assertArrayEquals(expected, target.received());
        assertTrue(log().contains(string(R.string.ble_download_complete_desc)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void choosingTheTargetListsItAndEnablesTheStart() {
        showScreen();
        target.turnOn();
        screen.findViewById(R.id.set_target).performClick();
        Host.Started<DeviceScanActivity> scan = Host.runStarted(activity, DeviceScanActivity.class);
        // Gives the scan 300 ms to find the powered-on target, which must then be the only row.
        Host.idleFor(300);
        ListView list = (ListView) scan.activity.findViewById(R.id.scanListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        scan.returnResult();
        assertEquals("00:02:5B:12:34:56", text(R.id.device_address));
        assertEquals("OTA target", text(R.id.selected_ble_device));
        assertTrue(screen.findViewById(R.id.start_download).isEnabled());
    }

    @Test
    public void updatesATargetInApplicationMode() throws IOException {
        showScreen();
        choose();
        startUpdate();
        assertEquals(string(R.string.connected), text(R.id.connection_state));
        assertEquals("00:02:5B:12:34:56", text(R.id.device_address));
        assertTrue(log().contains(string(R.string.ble_boot_loader_mode)));
        assertEquals("7", text(R.id.bootload_version));
        assertTrue(log().contains(string(R.string.bl_contransfer_control_inprogress)));
        assertTrue(log().contains(string(R.string.bl_contransfer_control_completed)));
        // The whole 2013-byte image is reported as sent, matching what the target received.
        assertEquals("100%,total=2013,sent=2013 bytes", text(R.id.progress_indicator));
        assertUpdated(image);
        // A finished update leaves the adapter off. Tests that run a second update must turn it
        // back on.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void mergesTheCsBlockKeysIntoTheImage() throws IOException {
        target.offersCsBlock = true;
        showScreen();
        choose();
        startUpdate();
        assertTrue(log().contains(string(R.string.ble_read_cs_block)));
        assertTrue(log().contains(string(R.string.ota_started)));
        byte[] expected = image.clone();
        // Pairs a key id with the image offset its bytes must land at. For example, key 0x11's
        // value overwrites the image from byte 32. The expected image is the chosen one with every
        // key written in.
        int[][] offsets = { { 0x01, 16 }, { 0x02, 24 }, { 0x11, 32 }, { 0x12, 48 } };
        for (int[] key : offsets) {
            byte[] value = target.key(key[0]);
            System.arraycopy(value, 0, expected, key[1], value.length);
        }
        assertUpdated(expected);
    }

    @Test
    public void aBuildIdIsLookedUpInTheSharedTableFirst() throws IOException {
        target.offersCsBlock = true;
        target.buildId = 999;
        showScreen();
        choose();
        startUpdate();
        // Build 999 is not in the shared table, so the update stops before the target is sent to
        // its bootloader.
        assertTrue(log().contains(string(R.string.cskey_db_xml_not_found)));
        assertFalse(target.isInBootloader());

        // Adds a table for build 999 with one 6-byte key at offset 100. The second run finds it
        // and writes the target's key 1 there.
        write(new File(CsKeyXmlParser.CSKEY_XML_FILE), ("<cskeys><build id=\"999\">"
                + "<key name=\"BDADDR\" id=\"1\" offset=\"100\" length=\"6\"/></build></cskeys>").getBytes());
        choose();
        startUpdate();
        byte[] expected = image.clone();
        System.arraycopy(target.key(1), 0, expected, 100, 6);
        assertUpdated(expected);
        // Removes the table so it does not stay on disk for later tests.
        new File(CsKeyXmlParser.CSKEY_XML_FILE).delete();
    }

    @Test
    public void hostValidationAnswersTheChallengeAndARefusedAnswerStops() throws IOException {
        File config = new File(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        // Writes the user configuration that makes the app answer the target's challenge.
        write(config, "upgrade_behaviour=1\nconfirmation_method=2\n".getBytes());
        target.requiresValidation = true;
        showScreen();
        choose();
        startUpdate();
        assertTrue(log().contains(string(R.string.ble_respond_challenge_key)));
        assertUpdated(image);

        OtaTargetDevice other = new OtaTargetDevice("00:02:5B:00:00:01", "Other target");
        other.requiresValidation = true;
        // Changing one byte of this target's key means the app's answer no longer matches, so the
        // update must stop before any image byte is sent.
        other.sharedKey[0] = 0x55;
        target = other;
        // The first update turned the adapter off; it is enabled again so the second target can be
        // reached.
        BluetoothAdapter.getDefaultAdapter().enable();
        choose();
        startUpdate();
        assertTrue(log().contains(string(R.string.error_message_id_challenge_response)));
        assertFalse(other.isComplete());
        assertEquals(0, other.received().length);
        config.delete();
    }

    @Test
    public void aBootloaderWithReadCsKeyGivesTheKeys() throws IOException {
        // The target is already in its bootloader and can give its keys from there. The update
        // must still finish with the unmodified image.
        target.startInBootloader();
        target.bootloaderOffersCsKey = true;
        showScreen();
        choose();
        startUpdate();
        assertEquals("00:02:5B:12:34:56", text(R.id.device_address));
        assertUpdated(image);
    }

    @Test
    public void cancellingDuringTheTransferAbortsIt() throws IOException {
        startTransfer();
        int received = target.received().length;
        tap(R.id.cancel_download);
        Host.idle();
        assertTrue(log().contains(string(R.string.ble_download_cancelled_desc)));
        assertTrue(log().contains(string(R.string.bl_contransfer_control_aborted)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
        assertFalse(target.isComplete());
        // After the cancel, no more bytes arrive: the count stays at what had been received before
        // the tap.
        assertEquals(received, target.received().length);
    }

    @Test
    public void reportsNoUpdateServiceALostLinkAndBondChanges() throws IOException {
        startTransfer();
        // Each bond state is broadcast for the target, and each must leave its own line in the
        // log.
        for (int state : new int[] { BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE }) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, target.getDevice())
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
        // Turning the target off drops the link mid-transfer, which must show as disconnected with
        // the progress bar hidden.
        target.turnOff();
        Host.idle();
        assertTrue(log().contains(string(R.string.ble_bonding_desc)));
        assertTrue(log().contains(string(R.string.ble_bonded_state_desc)));
        assertTrue(log().contains(string(R.string.ble_nobond_desc)));
        assertEquals(string(R.string.disconnected), text(R.id.connection_state));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.download_progress).getVisibility());

        // A scale is picked as the next target. Starting an update on it must report that it lacks
        // the update service.
        ScaleDevice scale = new ScaleDevice("00:02:5B:00:00:02", "Scale", false, true);
        scale.turnOn();
        screen.findViewById(R.id.set_target).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, scale.getDevice()));
        startUpdate();
        assertTrue(log().contains(string(R.string.ble_not_support_ota_feature)));
    }
}
