/*
 * Robolectric tests that drive the file manager's compress and extract flows through its own UI
 * and then check the toasts and the files on disk. Each test launches the app on the emulated
 * external storage and reaches the file list by clicking the first storage tile. It then acts on
 * rows or dialogs, which it finds by their fragment tags. Background work posts its results back
 * to the main looper, so the helpers pump that looper, and waitFor polls a condition until it
 * holds or the test fails. Zip fixtures are written with Ant's ZipOutputStream so that the
 * encoding of the entry names can be chosen.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.dialog.UnZipInfo;
import com.teltario.filemanager.paste.EditPool;
import com.teltario.filemanager.utility.ArchiveEntry;
import com.teltario.filemanager.utility.VFile;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Compress, and extract a zip or a rar, from the file list of the running app. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveDialogsTest {

    /**
     * Root of the emulated external storage; setUp reads it again before each test, and the
     * fixtures and assertions resolve against it.
     */
    private File storage;
    /**
     * Set only by openStorage; dialog() and preview() read its fragment manager, so openStorage
     * must run before them.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        // Lays down the sample tree the assertions rely on, such as Documents/notes.txt and
        // readme.txt.
        Launcher.makeSampleFiles(storage);
        // Clears a JVM-wide property so that a value set in an earlier test is not seen by this
        // one.
        System.clearProperty("prop.unzip.encode");
    }

    private FileListFragment openStorage() throws Exception {
        activity = Launcher.launch(storage);
        ((GridView) activity.findViewById(R.id.storage_grid)).getChildAt(0).performClick();
        Launcher.waitForList(activity);
        return (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
    }

    /**
     * Clicks every row whose name matches, so duplicates would each be clicked; if nothing
     * matches, no click happens, but the looper is still drained.
     */
    private void click(FileListFragment list, String name) {
        AbsListView view = list.getVisibleAbsListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (((VFile) view.getAdapter().getItem(i)).getName().equals(name)) {
                view.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including results that background loaders
        // posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks before the first sleep, so a condition that already holds costs nothing; otherwise it
     * tries up to 500 times, about 5 s of sleep, and the final assertTrue fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * ShadowToast keeps the latest toast, so a test expecting a second toast must call reset
     * first, or this returns the old text at once.
     */
    private String waitForToast() throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private Dialog dialog(String tag) {
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Waits for the preview of the dialog with tag, and returns the names it lists. */
    private List<String> preview(String tag) throws Exception {
        // Waits for the preview layout to show, so the list holds the loaded archive and not an
        // empty or previous state.
        waitFor(() -> dialog(tag).findViewById(R.id.unzip_preview_layout).isShown());
        ListAdapter adapter = ((ListView) dialog(tag).findViewById(R.id.unzip_preview_list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The preview lists one folder level at a time: at the top it shows "文档" and
            // "top.txt", not the nested "说明.txt".
            names.add(((ArchiveEntry) adapter.getItem(i)).getName());
        }
        return names;
    }

    private void clickPreview(String tag, int position) {
        ListView list = (ListView) dialog(tag).findViewById(R.id.unzip_preview_list);
        // The click handler sits on the row's container view, so a fresh row is built through
        // getView and that view is clicked, not the list item.
        list.getAdapter().getView(position, null, list).findViewById(R.id.unzip_preview_container).performClick();
        idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * namesAndTexts alternates entry name and content; the encoding applies only to the names,
     * while contents are always UTF-8 bytes.
     */
    private static void zip(File file, String encoding, String... namesAndTexts) throws Exception {
        ZipOutputStream out = new ZipOutputStream(file);
        out.setEncoding(encoding);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
    }

    @Test
    public void compressWritesTheSelectionIntoANamedZipBesideIt() throws Exception {
        FileListFragment list = openStorage();
        for (String name : new String[]{"Documents", "readme.txt"}) {
            AbsListView view = list.getVisibleAbsListView();
            // Finds the row through VFile equality on the adapter's files, rather than by scanning
            // the visible rows.
            int position = Arrays.asList(list.getFileAdapter().getFiles()).indexOf(new VFile(storage, name));
            // The first long click enters edit mode with that row checked; the second adds to the
            // selection.
            view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        }
        list.actionMode.getMenu().performIdentifierAction(R.id.compress_action, 0);
        idle();
        AlertDialog nameDialog = (AlertDialog) dialog("CompressDialogFragment");
        // The proposed name here is that of the first item checked, before the test replaces it
        // with "bundle".
        assertEquals("Documents", ((EditText) nameDialog.findViewById(R.id.edit_name)).getText().toString());
        ((EditText) nameDialog.findViewById(R.id.edit_name)).setText("bundle");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Compressed", waitForToast());
        // A finished compress also leaves edit mode.
        assertFalse(list.isInEditMode());
        // The JDK's ZipFile reads the result, independently of the library that wrote it.
        ZipFile zip = new ZipFile(new File(storage, "bundle.zip"));
        List<String> names = new ArrayList<String>();
        for (java.util.zip.ZipEntry entry : java.util.Collections.list(zip.entries())) {
            names.add(entry.getName());
        }
        java.util.Collections.sort(names);
        // The folder gets its own "Documents/" entry; the names are sorted because entry order is
        // not part of the check.
        assertEquals(Arrays.asList("Documents/", "Documents/notes.txt", "Documents/report.pdf", "readme.txt"), names);
        InputStream in = zip.getInputStream(zip.getEntry("Documents/notes.txt"));
        assertEquals("Shopping list: milk, bread", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        zip.close();
    }

    @Test
    public void openingAZipPreviewsItInTheChosenEncodingAndExtractsIt() throws Exception {
        zip(new File(storage, "archive.zip"), "GBK", "文档/说明.txt", "GBK names", "top.txt", "top");
        FileListFragment list = openStorage();
        click(list, "archive.zip");
        // UTF-8 can't read the GBK names.
        assertFalse(preview("UnZipDialogFragment").contains("文档"));

        dialog("UnZipDialogFragment").findViewById(R.id.unzip_encoding).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Looks GBK up in the resource array, so the test does not depend on the order of the
        // listed encodings.
        int gbk = Arrays.asList(activity.getResources().getStringArray(R.array.unzip_encodings)).indexOf("GBK");
        choice.getListView().performItemClick(null, gbk, gbk);
        idle();
        assertEquals(Arrays.asList("文档", "top.txt"), preview("UnZipDialogFragment"));

        // Clicking a folder row descends into it; clicking a file row extracts it to the cache and
        // opens it.
        clickPreview("UnZipDialogFragment", 0);
        assertEquals(Arrays.asList("说明.txt"), preview("UnZipDialogFragment"));
        clickPreview("UnZipDialogFragment", 0);
        File cached = new File(activity.getExternalCacheDir(), ".pfile/说明.txt");
        // Extraction is asynchronous, so the test waits for the ACTION_VIEW intent before checking
        // the cached copy.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("GBK names", read(cached));
        // Clicking the path bar returns the preview to the archive's top level.
        dialog("UnZipDialogFragment").findViewById(R.id.unzip_preview_path).performClick();
        assertEquals(Arrays.asList("文档", "top.txt"), preview("UnZipDialogFragment"));

        ((AlertDialog) dialog("UnZipDialogFragment")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Extracted", waitForToast());
        // Extraction goes into a folder named after the archive without its extension, next to it
        // on storage.
        assertEquals("GBK names", read(new File(storage, "archive/文档/说明.txt")));
        assertEquals("top", read(new File(storage, "archive/top.txt")));
    }

    @Test
    public void aPreviewWhoseExtractionFailsOpensNothing() throws Exception {
        File archive = new File(storage, "gone.zip");
        zip(archive, "UTF-8", "top.txt", "top");
        click(openStorage(), "gone.zip");
        assertEquals(Arrays.asList("top.txt"), preview("UnZipDialogFragment"));
        // Removing the archive after its preview loaded makes the later extraction of the entry
        // fail.
        assertTrue(archive.delete());
        clickPreview("UnZipDialogFragment", 0);
        // Once the loading indicator hides, the failed attempt has finished, and no viewer may
        // have been started.
        waitFor(() -> !dialog("UnZipDialogFragment").findViewById(R.id.unzip_loading).isShown());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void openingARarPreviewsAndExtractsIt() throws Exception {
        // stored.rar is a test resource holding Pictures/note.txt and readme.txt.
        Files.copy(getClass().getResourceAsStream("stored.rar"), new File(storage, "photos.rar").toPath());
        FileListFragment list = openStorage();
        click(list, "photos.rar");
        assertEquals(Arrays.asList("Pictures", "readme.txt"), preview("UnRarDialogFragment"));
        clickPreview("UnRarDialogFragment", 0);
        assertEquals(Arrays.asList("note.txt"), preview("UnRarDialogFragment"));
        clickPreview("UnRarDialogFragment", 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("hello from rar", read(new File(activity.getExternalCacheDir(), ".pfile/note.txt")));

        ((AlertDialog) dialog("UnRarDialogFragment")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Extracted", waitForToast());
        assertEquals("hello from rar", read(new File(storage, "photos/Pictures/note.txt")));
        assertEquals("stored, not packed", read(new File(storage, "photos/readme.txt")));
    }

    @Test
    public void anExistingZipOrFolderOfTheNameIsKept() throws Exception {
        openStorage();
        EditPool pool = new EditPool();
        pool.setFiles(new VFile[]{new VFile(storage, "Documents")}, false);
        // The chosen zip name collides with the existing readme.txt.
        pool.setZipName("readme.txt");
        ((FileManagerActivity) activity).displayDialog(9, pool);
        assertEquals("A file of that name exists already", waitForToast());
        // The collision leaves the existing file's contents untouched.
        assertEquals("Sample files made by the launcher", read(new File(storage, "readme.txt")));

        // Without this reset, the next waitForToast would return the first toast immediately.
        ShadowToast.reset();
        File zip = new File(storage, "notes.zip");
        zip(zip, "UTF-8", "notes.txt", "from the zip");
        ((FileManagerActivity) activity).displayDialog(15, new UnZipInfo(new VFile(zip), "Documents", 0, "UTF-8", 1));
        assertEquals("A file of that name exists already", waitForToast());
        // Documents still holds only its two sample files, and notes.txt keeps its sample text.
        assertEquals(2, new File(storage, "Documents").list().length);
        assertEquals("Shopping list: milk, bread", read(new File(storage, "Documents/notes.txt")));
    }

    @Test
    public void anEntryOutsideTheFolderFailsTheExtraction() throws Exception {
        openStorage();
        File zip = new File(storage, "evil.zip");
        // The second entry's name climbs out of the target folder.
        zip(zip, "UTF-8", "a.txt", "a", "../escaped.txt", "outside");
        ((FileManagerActivity) activity).displayDialog(15, new UnZipInfo(new VFile(zip), "evil", 0, "UTF-8", 1));
        assertEquals("Extracting failed", waitForToast());
        assertFalse(new File(storage, "escaped.txt").exists());
        // Not even a.txt, which comes before the bad entry, is left, since the whole "evil" folder
        // is absent.
        assertFalse(new File(storage, "evil").exists());
    }

    @Test
    public void anUnreadableArchiveCanNotBeExtracted() throws Exception {
        // Bytes that are not a zip archive.
        Files.write(new File(storage, "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        FileListFragment list = openStorage();
        click(list, "broken.zip");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.open_fail), ShadowToast.getTextOfLatestToast().toString());
        // The dialog stays open after the failed open, with its extract button disabled.
        assertFalse(((AlertDialog) dialog("UnZipDialogFragment")).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
