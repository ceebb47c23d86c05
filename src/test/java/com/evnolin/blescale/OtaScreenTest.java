/*
 * Drives the update screen and its file chooser with no target chosen. Files are written into
 * Robolectric's external storage. The update screen is opened from the start screen, and the
 * chooser activity it starts is run through Host.runStarted so the test can tap its rows. The
 * tests check which entries the chooser lists, which files it accepts, how it handles a bad start
 * folder, and that starting with nothing chosen only prompts for a choice.
 */
package com.evnolin.blescale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The update screen without a target: choosing the image, starting with nothing chosen. */
@RunWith(RobolectricTestRunner.class)
public class OtaScreenTest {

    @Test
    public void choosesAnImageLargerThan1KbFromExternalStorage() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        assertTrue(new File(storage, "sub").mkdirs());
        // The 1024-byte file is listed but later refused; only the 2048-byte image is accepted.
        // The .txt file of the same size is not listed at all.
        File small = write(new File(storage, "a.img"), 1024);
        File large = write(new File(storage, "b.img"), 2048);
        write(new File(storage, "c.txt"), 2048);
        MainFrameLayout activity = showUpdateScreen();

        activity.findViewById(R.id.choose_file).performClick();
        Host.Started<ChooseImageFileDialog> chooser = Host.runStarted(activity, ChooseImageFileDialog.class);
        ListView list = (ListView) chooser.activity.findViewById(R.id.file_list);
        // The list starts with the root and parent entries, then folders, then images. This puts
        // a.img at position 3 and b.img at position 4.
        assertEquals(Arrays.asList("/", "../", "sub", "a.img", "b.img"), names(list));

        View select = chooser.activity.findViewById(R.id.select_button);
        // Tapping the 1024-byte image opens a refusal dialog titled with its name and leaves the
        // select button disabled.
        tap(list, 3);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertTrue(shadowOf(refused).getTitle().toString().startsWith("[" + small.getName() + "]"));
        assertFalse(select.isEnabled());

        tap(list, 4);
        assertTrue(select.isEnabled());
        select.performClick();
        // Hands the chooser's result back to the update screen, which then shows the chosen file's
        // full path.
        chooser.returnResult();
        assertEquals(large.getPath(), text(activity, R.id.img_file_name));
    }

    @Test
    public void aStartFolderThatIsMissingOrAFileStillLeadsUpToItsParent() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        File image = write(new File(storage, "fw.img"), 2048);
        MainFrameLayout activity = showUpdateScreen();
        // One start folder does not exist and the other is a plain file. In both cases the chooser
        // must still open with the root and parent entries first.
        for (File start : new File[] {new File(storage, "missing"), image}) {
            ShadowEnvironment.setExternalStorageDirectory(start.toPath());
            activity.findViewById(R.id.choose_file).performClick();
            ChooseImageFileDialog chooser = Host.runStarted(activity, ChooseImageFileDialog.class).activity;
            ListView list = (ListView) chooser.findViewById(R.id.file_list);
            List<String> names = names(list);
            assertEquals(Arrays.asList("/", "../"), names.subList(0, 2));
            // a missing folder lists the root; a plain file, which can't be listed, nothing more
            String[] listed = start.exists() ? new String[0] : new File("/").list();
            assertEquals(new HashSet<String>(Arrays.asList(listed)), new HashSet<String>(names.subList(2, names.size())));

            // Position 1 is "../". Both start points have storage as their parent, so that listing
            // must contain fw.img.
            tap(list, 1);
            assertTrue(names(list).contains("fw.img"));
            // Finishing the chooser here lets the next start point open a fresh one.
            chooser.finish();
        }
    }

    @Test
    public void startWithNothingChosenAsksForImageOrTarget() {
        MainFrameLayout activity = showUpdateScreen();
        View start = activity.findViewById(R.id.start_download);
        // The start button can be tapped while neither an image nor a target is chosen. The tap
        // then only writes the prompt to the log.
        assertTrue(start.isShown() && start.isEnabled());
        start.performClick();
        Host.idle();
        assertTrue(text(activity, R.id.data_value)
                .contains(activity.getString(R.string.choose_image_or_target_prompt)));
    }

    private static MainFrameLayout showUpdateScreen() {
        MainFrameLayout activity = Host.start();
        // btn03 sits in the left drawer. performClick fires it without opening the drawer, and
        // idling lets the screen swap finish.
        activity.findViewById(R.id.btn03).performClick();
        Host.idle();
        return activity;
    }

    private static File write(File file, int size) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built directly from the adapter, so rows that are not laid out are named
            // too.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.file_folder_name)).getText().toString());
        }
        return names;
    }

    private static void tap(ListView list, int position) {
        // getChildAt counts from the first visible row, so the row must already be laid out on
        // screen; the click is then run through the looper.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
        Host.idle();
    }

    private static String text(MainFrameLayout activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
