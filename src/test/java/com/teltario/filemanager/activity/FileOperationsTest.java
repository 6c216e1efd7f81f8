package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.dialog.RenameDialogFragment;
import com.teltario.filemanager.utility.VFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file operations from the launcher: edit mode, delete, rename, new folder, properties, copy and move. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    private File storage;
    private Activity activity;
    private FileListFragment list;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
        activity = Launcher.launch(storage);
        list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        ((FileManagerActivity) activity).updateStoragePath(storage.getAbsolutePath());
        open(storage);
    }

    private void open(File folder) throws Exception {
        list.startScanFile(new VFile(folder), 1);
        Launcher.waitForList(activity);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (VFile file : list.getFileAdapter().getFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    private void longClick(String name) {
        AbsListView view = list.getVisibleAbsListView();
        int position = names().indexOf(name);
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void action(int id) {
        list.actionMode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void press(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Launcher.waitForList(activity);
        assertTrue(done.call());
    }

    @Test
    public void longClickStartsEditModeAndSelectAllTogglesAll() throws Exception {
        longClick("readme.txt");
        assertTrue(list.isInEditMode());
        assertEquals("1 selected", list.actionBarTitle.getText().toString());
        action(R.id.select_all_action);
        assertEquals(4, list.getFileAdapter().getSelectedFiles().length);
        assertEquals("4 selected", list.actionBarTitle.getText().toString());
        assertEquals(activity.getString(R.string.deselect_all), list.actionMode.getMenu().findItem(R.id.select_all_action).getTitle());
        action(R.id.select_all_action);
        assertFalse(list.isInEditMode());
    }

    @Test
    public void shareFromEditModeSendsTheCheckedFile() throws Exception {
        longClick("readme.txt");
        action(R.id.share_action);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void deleteAsksThenRemovesFilesAndFolders() throws Exception {
        longClick("readme.txt");
        longClick("Documents");
        action(R.id.delete_action);
        assertTrue(dialog("DeleteDialogFragment").isShowing());
        press("DeleteDialogFragment", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !new File(storage, "Documents").exists() && names().size() == 2);
        assertEquals(Arrays.asList("Music", "Pictures"), names());
        assertFalse(list.isInEditMode());
    }

    @Test
    public void renameRefusesIllegalNamesAndRenames() throws Exception {
        longClick("readme.txt");
        action(R.id.rename_action);
        EditText name = (EditText) dialog("RenameDialogFragment").findViewById(R.id.edit_name);
        name.setText("a:b.txt");
        assertFalse(dialog("RenameDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(activity.getString(R.string.edit_toast_special_char),
                ((TextView) dialog("RenameDialogFragment").findViewById(R.id.edit_toast)).getText().toString());
        name.setText("notes.txt");
        press("RenameDialogFragment", AlertDialog.BUTTON_POSITIVE);
        Launcher.waitForList(activity);
        assertTrue(new File(storage, "notes.txt").exists());
        assertFalse(new File(storage, "readme.txt").exists());
        assertTrue(names().contains("notes.txt"));
    }

    @Test
    public void newFolderFromTheMenuIsMade() throws Exception {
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
        longClick("Documents");
        action(R.id.info_action);
        final String expected = activity.getString(R.string.info_size, "41.00 B");
        waitFor(() -> messageOf("InfoDialogFragment").contains(expected));
        assertTrue(messageOf("InfoDialogFragment").contains("Documents"));
    }

    private String messageOf(String tag) {
        return ((TextView) dialog(tag).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void copyThenMoveIntoAnotherFolderAskingOnAClash() throws Exception {
        write(new File(storage, "Music/readme.txt"), "old");
        longClick("readme.txt");
        longClick("Pictures");
        action(R.id.copy_to_action);
        open(new File(storage, "Music"));
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        // readme.txt is there already: the worker waits for the answer.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("VFileExistDialogFragment") != null);
        press("VFileExistDialogFragment", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> new File(storage, "Music/Pictures/holiday.jpg").exists() && names().contains("Pictures"));
        assertEquals("Sample files made by the launcher", read(new File(storage, "Music/readme.txt")));
        assertTrue(new File(storage, "readme.txt").exists());
        // The paste dialog was told each step up to all bytes.
        assertEquals(100, list.fileListHandler.lastPercent);

        // Move the folder on into Documents.
        longClick("Pictures");
        action(R.id.move_to_action);
        open(new File(storage, "Documents"));
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        waitFor(() -> new File(storage, "Documents/Pictures/holiday.jpg").exists() && names().contains("Pictures"));
        assertFalse(new File(storage, "Music/Pictures").exists());
        assertTrue(activity.getFragmentManager().findFragmentByTag("PasteDialogFragment") == null);
    }

    @Test
    public void aClashAnsweredSkipForAllKeepsEveryTarget() throws Exception {
        write(new File(storage, "Music/readme.txt"), "old");
        write(new File(storage, "Music/a.txt"), "old a");
        write(new File(storage, "a.txt"), "new a");
        open(storage);
        longClick("readme.txt");
        longClick("a.txt");
        action(R.id.move_to_action);
        open(new File(storage, "Music"));
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("VFileExistDialogFragment") != null);
        AlertDialog clash = dialog("VFileExistDialogFragment");
        for (int i = 0; i < ((android.view.ViewGroup) clash.findViewById(android.R.id.custom)).getChildCount(); i++) {
            android.view.View child = ((android.view.ViewGroup) clash.findViewById(android.R.id.custom)).getChildAt(i);
            if (child instanceof CheckBox) {
                ((CheckBox) child).setChecked(true);
            }
        }
        press("VFileExistDialogFragment", AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("PasteDialogFragment") == null);
        assertEquals("old", read(new File(storage, "Music/readme.txt")));
        assertEquals("old a", read(new File(storage, "Music/a.txt")));
        // Skipped files stay where they were.
        assertTrue(new File(storage, "a.txt").exists());
    }

    @Test
    public void aClashAnsweredCancelStopsThePaste() throws Exception {
        write(new File(storage, "Music/a.txt"), "old a");
        write(new File(storage, "a.txt"), "new a");
        open(storage);
        longClick("a.txt");
        longClick("readme.txt");
        action(R.id.move_to_action);
        open(new File(storage, "Music"));
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("VFileExistDialogFragment") != null);
        press("VFileExistDialogFragment", AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("PasteDialogFragment") == null);
        // a.txt came first; readme.txt after it is left where it was.
        assertEquals("old a", read(new File(storage, "Music/a.txt")));
        assertTrue(new File(storage, "readme.txt").exists());
        assertFalse(new File(storage, "Music/readme.txt").exists());
    }

    @Test
    public void namesOverTheByteLimitOrWithIllegalCharsAreRefused() {
        assertEquals(0, RenameDialogFragment.checkName("report 2024.txt"));
        for (char c : "\\/:*?\"<>|".toCharArray()) {
            assertEquals(R.string.edit_toast_special_char, RenameDialogFragment.checkName("a" + c));
        }
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 84; i++) {
            name.append('\u6587');
        }
        // 84 three-byte characters take 252 bytes.
        assertEquals(R.string.edit_toast_name_too_long, RenameDialogFragment.checkName(name.toString()));
        assertEquals(0, RenameDialogFragment.checkName(name.substring(1)));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
