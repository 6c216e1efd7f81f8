/*
 * Runs the file operations of the launcher's list against the real sample files and checks both
 * the disk and the listing afterwards. Rows are checked through the inherited select(), actions
 * are taken from the action mode menu or the options menu, and dialogs are found by fragment tag
 * and answered through their buttons. Pastes run on a worker, so each test polls with waitForList
 * until the files and fragments reach their end state. The clash tests create duplicate names in
 * Music and answer the clash dialog with overwrite, skip-for-all or cancel, or unmount the storage
 * while the worker waits for that answer.
 */
package com.teltario.filemanager.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.dialog.RenameDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file operations from the launcher: edit mode, delete, rename, new folder, properties, copy and move. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest extends FileListHarness {


    /**
     * Runs after the harness has launched, so activity and list are set; it is called again by
     * hand once the activity is replaced.
     */
    @Before
    public void setUp() throws Exception {
        ((FileManagerActivity) activity).updateStoragePath(storage.getAbsolutePath());
        open(storage);
    }

    private void action(int id) {
        // Invokes the item on the list's action mode menu, which exists only in edit mode, then
        // runs what it posted.
        list.actionMode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog(String tag) {
        // The AlertDialog shown by the DialogFragment with that tag; it throws when no such
        // fragment is attached.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void press(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longClickStartsEditModeAndSelectAllTogglesAll() throws Exception {
        // A long click checks the row and starts edit mode.
        select("readme.txt");
        assertTrue(list.isInEditMode());
        assertEquals("1 selected", list.actionBarTitle.getText().toString());
        action(R.id.select_all_action);
        // Four rows are visible (three folders and readme.txt), since .hidden is not shown by
        // default.
        assertEquals(4, list.getFileAdapter().getSelectedFiles().length);
        assertEquals("4 selected", list.actionBarTitle.getText().toString());
        assertEquals(activity.getString(R.string.deselect_all), list.actionMode.getMenu().findItem(R.id.select_all_action).getTitle());
        // With all rows checked the item deselects all, and that ends edit mode.
        action(R.id.select_all_action);
        assertFalse(list.isInEditMode());
    }

    @Test
    public void shareFromEditModeSendsTheCheckedFile() throws Exception {
        select("readme.txt");
        action(R.id.share_action);
        // Share starts a chooser, whose EXTRA_INTENT carries the ACTION_SEND intent for the file.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void deleteAsksThenRemovesFilesAndFolders() throws Exception {
        // Two separate long clicks check two rows.
        select("readme.txt");
        select("Documents");
        action(R.id.delete_action);
        assertTrue(dialog("DeleteDialogFragment").isShowing());
        press("DeleteDialogFragment", AlertDialog.BUTTON_POSITIVE);
        waitForList(() -> !new File(storage, "Documents").exists() && names().size() == 2);
        assertEquals(Arrays.asList("Music", "Pictures"), names());
        assertFalse(list.isInEditMode());
    }

    @Test
    public void renameRefusesIllegalNamesAndRenames() throws Exception {
        select("readme.txt");
        action(R.id.rename_action);
        EditText name = (EditText) dialog("RenameDialogFragment").findViewById(R.id.edit_name);
        // A colon makes the name illegal, so OK is disabled and the reason shows inside the
        // dialog.
        name.setText("a:b.txt");
        assertFalse(dialog("RenameDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(activity.getString(R.string.edit_toast_special_char),
                ((TextView) dialog("RenameDialogFragment").findViewById(R.id.edit_toast)).getText().toString());
        // Music already exists in the root, so the rename is refused with a toast and edit mode
        // ends.
        name.setText("Music");
        press("RenameDialogFragment", AlertDialog.BUTTON_POSITIVE);
        Launcher.waitForList(activity);
        assertEquals(activity.getString(R.string.target_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isInEditMode());
        select("readme.txt");
        action(R.id.rename_action);
        name = (EditText) dialog("RenameDialogFragment").findViewById(R.id.edit_name);
        // notes.txt exists only under Documents, so there is no clash in the root.
        name.setText("notes.txt");
        press("RenameDialogFragment", AlertDialog.BUTTON_POSITIVE);
        Launcher.waitForList(activity);
        assertTrue(new File(storage, "notes.txt").exists());
        assertFalse(new File(storage, "readme.txt").exists());
        assertTrue(names().contains("notes.txt"));
    }

    @Test
    public void newFolderFromTheMenuIsMade() throws Exception {
        // New folder is on the options menu, not on the action mode menu.
        shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog("NewFolderDialogFragment").findViewById(R.id.edit_name)).setText("Work");
        press("NewFolderDialogFragment", AlertDialog.BUTTON_POSITIVE);
        Launcher.waitForList(activity);
        assertTrue(new File(storage, "Work").isDirectory());
        assertEquals("Folder Work created.", ShadowToast.getTextOfLatestToast());
        assertTrue(names().contains("Work"));
    }

    @Test
    public void propertiesShowTheSummedSizeOfAFolder() throws Exception {
        select("Documents");
        action(R.id.info_action);
        // Documents holds notes.txt and report.pdf, which sum to 41 bytes; the size shows up
        // later, so the message is polled.
        final String expected = activity.getString(R.string.info_size, "41.00 B");
        waitForList(() -> messageOf("InfoDialogFragment").contains(expected));
        assertTrue(messageOf("InfoDialogFragment").contains("Documents"));
    }

    @Test
    public void propertiesStayOpenWhenTheScreenIsMadeAgain() throws Exception {
        // A second activity is built through a controller so that it can be recreated; its list is
        // taken and setUp runs again on it.
        ActivityController<FileManagerActivity> screen =
                Robolectric.buildActivity(FileManagerActivity.class, activity.getIntent()).setup();
        activity = screen.get();
        list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        setUp();
        select("Documents");
        action(R.id.info_action);
        // as a turn of the device does
        screen.recreate();
        activity = screen.get();
        idle();
        // After recreation the dialog is found again by tag in the new activity and is still
        // showing.
        assertTrue(dialog("InfoDialogFragment").isShowing());
        assertTrue(messageOf("InfoDialogFragment").contains("Documents"));
    }

    private String messageOf(String tag) {
        return ((TextView) dialog(tag).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void copyThenMoveIntoAnotherFolderAskingOnAClash() throws Exception {
        // This makes readme.txt clash when pasted into Music.
        write(new File(storage, "Music/readme.txt"), "old");
        select("readme.txt");
        select("Pictures");
        action(R.id.copy_to_action);
        open(new File(storage, "Music"));
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        // readme.txt is there already: the worker waits for the answer.
        waitForList(() -> activity.getFragmentManager().findFragmentByTag("VFileExistDialogFragment") != null);
        // The positive answer overwrites, so Music/readme.txt ends up with the sample text.
        press("VFileExistDialogFragment", AlertDialog.BUTTON_POSITIVE);
        waitForList(() -> new File(storage, "Music/Pictures/holiday.jpg").exists() && names().contains("Pictures"));
        assertEquals("Sample files made by the launcher", read(new File(storage, "Music/readme.txt")));
        // A copy leaves the source in place.
        assertTrue(new File(storage, "readme.txt").exists());
        // The paste dialog was told each step up to all bytes.
        assertEquals(100, list.fileListHandler.lastPercent);

        // Move the folder on into Documents.
        select("Pictures");
        action(R.id.move_to_action);
        open(new File(storage, "Documents"));
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        waitForList(() -> new File(storage, "Documents/Pictures/holiday.jpg").exists() && names().contains("Pictures"));
        // A move removes the source folder.
        assertFalse(new File(storage, "Music/Pictures").exists());
        assertTrue(activity.getFragmentManager().findFragmentByTag("PasteDialogFragment") == null);
    }

    @Test
    public void aClashAnsweredSkipForAllKeepsEveryTarget() throws Exception {
        // a.txt and readme.txt both clash in Music.
        write(new File(storage, "Music/readme.txt"), "old");
        write(new File(storage, "Music/a.txt"), "old a");
        write(new File(storage, "a.txt"), "new a");
        open(storage);
        select("readme.txt");
        select("a.txt");
        action(R.id.move_to_action);
        open(new File(storage, "Music"));
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        waitForList(() -> activity.getFragmentManager().findFragmentByTag("VFileExistDialogFragment") != null);
        AlertDialog clash = dialog("VFileExistDialogFragment");
        // Every checkbox in the custom view is checked, so the answer applies to every later
        // clash.
        for (int i = 0; i < ((android.view.ViewGroup) clash.findViewById(android.R.id.custom)).getChildCount(); i++) {
            android.view.View child = ((android.view.ViewGroup) clash.findViewById(android.R.id.custom)).getChildAt(i);
            if (child instanceof CheckBox) {
                ((CheckBox) child).setChecked(true);
            }
        }
        // The neutral button skips, leaving both targets unchanged.
        press("VFileExistDialogFragment", AlertDialog.BUTTON_NEUTRAL);
        waitForList(() -> activity.getFragmentManager().findFragmentByTag("PasteDialogFragment") == null);
        assertEquals("old", read(new File(storage, "Music/readme.txt")));
        assertEquals("old a", read(new File(storage, "Music/a.txt")));
        // Skipped files stay where they were.
        assertTrue(new File(storage, "a.txt").exists());
    }

    /** Moves a.txt, then readme.txt, into Music, which holds an a.txt: the paste waits on the clash. */
    private void moveIntoMusicWithAClash() throws Exception {
        // a.txt is selected before readme.txt, so the a.txt clash comes before readme.txt is
        // moved.
        write(new File(storage, "Music/a.txt"), "old a");
        write(new File(storage, "a.txt"), "new a");
        open(storage);
        select("a.txt");
        select("readme.txt");
        action(R.id.move_to_action);
        open(new File(storage, "Music"));
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        waitForList(() -> activity.getFragmentManager().findFragmentByTag("VFileExistDialogFragment") != null);
    }

    @Test
    public void aClashAnsweredCancelStopsThePaste() throws Exception {
        moveIntoMusicWithAClash();
        // The negative answer cancels the rest of the paste.
        press("VFileExistDialogFragment", AlertDialog.BUTTON_NEGATIVE);
        waitForList(() -> activity.getFragmentManager().findFragmentByTag("PasteDialogFragment") == null);
        // a.txt came first; readme.txt after it is left where it was.
        assertEquals("old a", read(new File(storage, "Music/a.txt")));
        assertTrue(new File(storage, "readme.txt").exists());
        assertFalse(new File(storage, "Music/readme.txt").exists());
    }

    @Test
    public void theTargetsStorageUnmountedStopsThePaste() throws Exception {
        moveIntoMusicWithAClash();
        // The storage is unmounted while the worker waits on the clash answer.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(storage)));
        idle();
        // The answer is given after the unmount, so a.txt is still overwritten but the paste then
        // stops.
        press("VFileExistDialogFragment", AlertDialog.BUTTON_POSITIVE);
        waitForList(() -> activity.getFragmentManager().findFragmentByTag("PasteDialogFragment") == null);
        // a.txt, answered, went; readme.txt after it stays.
        assertEquals("new a", read(new File(storage, "Music/a.txt")));
        assertTrue(new File(storage, "readme.txt").exists());
        assertFalse(new File(storage, "Music/readme.txt").exists());
    }

    @Test
    public void namesOverTheByteLimitOrWithIllegalCharsAreRefused() {
        // 0 means the name is accepted; any other result is the string id of the reason.
        assertEquals(0, RenameDialogFragment.checkName("report 2024.txt"));
        // Each of the nine characters is refused on its own.
        for (char c : "\\/:*?\"<>|".toCharArray()) {
            assertEquals(R.string.edit_toast_special_char, RenameDialogFragment.checkName("a" + c));
        }
        StringBuilder name = new StringBuilder();
        // U+6587 takes three bytes in UTF-8.
        for (int i = 0; i < 84; i++) {
            name.append('\u6587');
        }
        // 84 three-byte characters take 252 bytes.
        assertEquals(R.string.edit_toast_name_too_long, RenameDialogFragment.checkName(name.toString()));
        // 83 of them take 249 bytes, which is accepted, so the limit lies between 249 and 252
        // bytes.
        assertEquals(0, RenameDialogFragment.checkName(name.substring(1)));
    }

    /**
     * Parent folders are created first, so the test can write into a folder that is not there yet.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Reads back the whole file as UTF-8, the encoding write() uses.
     */
    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
