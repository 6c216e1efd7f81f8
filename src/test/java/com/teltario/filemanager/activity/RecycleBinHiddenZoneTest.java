/*
 * Exercises the recycle bin and the hidden zone on the sample files, using the activity, file
 * list, storage, open, select and idle inherited from FileListHarness. A delete goes through the
 * delete dialog and moves files into the bin. The storage analyzer then shows the bin's size, and
 * a restore from the bin puts the files back, asking first when a file of the same name is in the
 * way. Hiding moves a file out of the list into the hidden zone, which opens only through the PIN
 * lock screen. Moves, restores and size counts finish off the main thread, so waitFor polls a
 * condition while draining the main looper.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.DisplayItem;
import com.teltario.filemanager.hiddenzone.activity.UnlockActivity;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recycle bin and hidden zone from the launcher: delete and restore, hide and bring back, the PIN. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinHiddenZoneTest extends FileListHarness {

    /**
     * The activity is pointed at the storage path before the folder is opened in the list.
     */
    private void openStorage() throws Exception {
        ((FileManagerActivity) activity).updateStoragePath(storage.getAbsolutePath());
        open(storage);
    }

    /** Checks the named rows of the file list and runs an item of the edit mode on them. */
    private void editAction(int id, String... names) {
        select(names);
        // Selecting rows starts the list's action mode, whose menu holds the edit actions.
        list.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 500 rounds of idle plus a 10 ms sleep, about five seconds, so a stuck
        // operation fails the assert instead of hanging the run.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last drain, so the UI reflects a condition that became true during the final sleep.
        idle();
        assertTrue(done.call());
    }

    private void tool(int id) {
        // Tools are tagged with a boxed Integer, and findViewWithTag compares tags with equals, so
        // the id is boxed here.
        activity.findViewById(R.id.tool_table).findViewWithTag(Integer.valueOf(id)).performClick();
        idle();
    }

    private ListView page(String tag) {
        // Bin and hidden-zone pages are fragments found by tag; their rows sit in a ListView with
        // the id functional_list.
        return (ListView) activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.functional_list);
    }

    private static List<String> rows(ListView view) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < view.getCount(); i++) {
            names.add(((DisplayItem) view.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8 to compare with the sample text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Enters each PIN on the lock screen and presses Next. */
    private static void enter(UnlockActivity lock, String... pins) {
        // On the first visit, two entries set and confirm a new PIN; later visits need a single
        // entry to unlock.
        for (String pin : pins) {
            ((EditText) lock.findViewById(R.id.password_entry)).setText(pin);
            lock.findViewById(R.id.next_button).performClick();
        }
    }

    /** Opens the hidden zone from its tool, registering the PIN 1234 on the lock screen. */
    private void openHiddenZone() {
        tool(1005);
        // The tool starts the lock screen for a result; this request is built into a real
        // UnlockActivity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        UnlockActivity lock = Robolectric.buildActivity(UnlockActivity.class, request.intent).setup().get();
        enter(lock, "1234", "1234");
        // A finishing lock screen means the PIN was accepted.
        assertTrue(lock.isFinishing());
        // RESULT_OK is handed back to the activity, which then shows the hidden zone.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void deleteMovesToTheBinWhichTheAnalyzerCountsAndRestoreBringsBack() throws Exception {
        // Expected bin size: the lengths of the three files the delete removes, measured before
        // they move.
        long size = new File(storage, "readme.txt").length() + new File(storage, "Documents/notes.txt").length()
                + new File(storage, "Documents/report.pdf").length();
        openStorage();
        editAction(R.id.delete_action, "readme.txt", "Documents");
        ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DeleteDialogFragment"))
                .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the file and the whole Documents folder must be gone from their places.
        waitFor(() -> !new File(storage, "readme.txt").exists() && !new File(storage, "Documents").exists());

        tool(1003);
        StorageAnalyzerActivity analyzer = Robolectric.buildActivity(StorageAnalyzerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView binSize = (TextView) analyzer.findViewById(R.id.analyzer_recycle_card).findViewById(R.id.analyzer_card_size);
        // The bin card's size text is filled in asynchronously, so the test waits until it has any
        // text.
        waitFor(() -> binSize.getText().length() > 0);
        assertEquals(FileSizeFormatter.formatSize(activity, size, 1), binSize.getText().toString());

        activity.onBackPressed();
        tool(1004);
        ListView bin = page("RecycleBinFragment");
        // Documents counts as one row, whatever it contains.
        waitFor(() -> bin.getCount() == 2);
        assertEquals(new java.util.HashSet<String>(Arrays.asList("Documents", "readme.txt")), new java.util.HashSet<String>(rows(bin)));
        // Both rows are clicked before the restore action runs.
        bin.performItemClick(null, 0, 0);
        bin.performItemClick(null, 1, 1);
        shadowOf(activity).clickMenuItem(R.id.restore_action);
        waitFor(() -> bin.getCount() == 0);
        // A file inside the restored folder comes back with its contents intact.
        assertEquals("Shopping list: milk, bread", read(new File(storage, "Documents/notes.txt")));
        assertTrue(new File(storage, "Documents/report.pdf").exists());
        assertTrue(new File(storage, "readme.txt").exists());
    }

    @Test
    public void restoreOntoAFileOfTheSameNameAsksAndReplaces() throws Exception {
        openStorage();
        editAction(R.id.delete_action, "readme.txt");
        ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DeleteDialogFragment"))
                .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(storage, "readme.txt").exists());
        // A new file now sits where the deleted readme.txt came from.
        Files.write(new File(storage, "readme.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));

        activity.onBackPressed();
        tool(1004);
        ListView bin = page("RecycleBinFragment");
        waitFor(() -> bin.getCount() == 1);
        bin.performItemClick(null, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.restore_action);
        // Restoring onto that file shows MoveDstExistDialogFragment instead of overwriting it.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("MoveDstExistDialogFragment") != null);
        ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("MoveDstExistDialogFragment"))
                .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> bin.getCount() == 0);
        // The positive button replaces the new file with the one from the bin.
        assertEquals("Sample files made by the launcher", read(new File(storage, "readme.txt")));
    }

    @Test
    public void hiddenFilesLeaveTheListAndMoveBackFromTheHiddenZone() throws Exception {
        openStorage();
        // The hide action runs on the checked readme.txt.
        editAction(R.id.hide_action, "readme.txt");
        // The list is read again once the hide thread is done, after the file has moved.
        waitFor(() -> !new File(storage, "readme.txt").exists() && !list.isLoading()
                && !Arrays.asList(list.getFileAdapter().getFiles()).contains(new VFile(storage, "readme.txt")));

        // Two Backs before the hidden zone is opened from its tool.
        activity.onBackPressed();
        activity.onBackPressed();
        openHiddenZone();
        ListView hidden = page("HiddenZoneFragment");
        waitFor(() -> hidden.getCount() == 1);
        assertEquals(Arrays.asList("readme.txt"), rows(hidden));
        hidden.performItemClick(null, 0, 0);
        HiddenZoneFragment zone = (HiddenZoneFragment) activity.getFragmentManager().findFragmentByTag("HiddenZoneFragment");
        // Move to, from the zone's action mode, brings the checked file back to where it was.
        zone.actionMode.getMenu().performIdentifierAction(R.id.move_to_action, 0);
        waitFor(() -> hidden.getCount() == 0);
        assertEquals("Sample files made by the launcher", read(new File(storage, "readme.txt")));
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneOpens() throws Exception {
        // The first visit registers the PIN, so the second visit asks for it.
        openHiddenZone();
        activity.onBackPressed();
        tool(1005);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        UnlockActivity lock = Robolectric.buildActivity(UnlockActivity.class, request.intent).setup().get();
        enter(lock, "9999");
        // A wrong PIN keeps the lock screen open and animates the description as the signal.
        assertFalse(lock.isFinishing());
        assertTrue(lock.findViewById(R.id.description).getAnimation() != null);
        enter(lock, "1234");
        assertTrue(lock.isFinishing());
        // The right PIN then finishes the lock screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
