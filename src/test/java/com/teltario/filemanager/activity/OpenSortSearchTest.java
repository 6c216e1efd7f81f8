/*
 * Drives the file manager from the launcher under Robolectric, on sample files made fresh in
 * external storage before each test. It checks that a clicked file starts a view intent with its
 * MIME type and file-provider URI, that a file of unknown type asks for a type first, and that a
 * sort choice reorders the list and outlives a relaunch. It also checks that search results list,
 * open, refresh and share. The helpers find a list page by fragment id, read its rows as VFile
 * names, and click or long-press a row by name. After any step that reloads a list they wait on
 * Launcher.waitForList, so the asserts see a loaded list. Started intents are taken from the
 * Robolectric shadow one at a time, oldest first.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ListGridFragment;
import com.teltario.filemanager.utility.VFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open, open as, share, sort and search, from the launcher on the sample files. */
@RunWith(RobolectricTestRunner.class)
public class OpenSortSearchTest {

    /**
     * External storage root, shared by all the tests; setUp refills it with the sample files
     * before each test.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        // Each test starts from the same tree, which includes readme.txt, Documents/notes.txt and
        // Pictures/holiday.jpg, with the folders Documents, Music and Pictures at the top.
        Launcher.makeSampleFiles(storage);
    }

    /**
     * A page is found by the view id it sits in: filelist for a folder, searchlist for search
     * results.
     */
    private static ListGridFragment page(Activity activity, int id) {
        return (ListGridFragment) activity.getFragmentManager().findFragmentById(id);
    }

    /**
     * Names come back in adapter order, so comparing them with a list also checks the order; every
     * item must be a VFile.
     */
    private static List<String> names(Activity activity, int id) {
        ListAdapter adapter = page(activity, id).getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((VFile) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * The row is found by name, and its adapter index is passed as both position and id, as a tap
     * on that row would pass them.
     */
    private static void click(Activity activity, int id, String name) throws InterruptedException {
        AbsListView list = page(activity, id).getVisibleAbsListView();
        int position = names(activity, id).indexOf(name);
        list.performItemClick(null, position, position);
        // Opening a folder reloads the list in the background, so the click waits before anything
        // reads it.
        Launcher.waitForList(activity);
    }

    /**
     * Launches on the home page and opens the first cell of the storage grid, which these tests
     * use as the storage holding the samples.
     */
    private Activity openStorage() throws Exception {
        Activity activity = Launcher.launch(storage);
        ((GridView) activity.findViewById(R.id.storage_grid)).getChildAt(0).performClick();
        Launcher.waitForList(activity);
        return activity;
    }

    /**
     * Menu items are read from the Toolbar that serves as the action bar.
     */
    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    /** Types a query into the action bar's search field, as the user does, and waits for the results. */
    private static void search(Activity activity, String query) throws InterruptedException {
        MenuItem item = menuItem(activity, R.id.action_search);
        // The action view is expanded first so the SearchView exists; setQuery with submit true
        // runs the search as pressing enter would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        Launcher.waitForList(activity);
    }

    private static Intent nextStarted(Activity activity) {
        // Removes and returns the oldest started intent not yet read, or null when nothing was
        // started; the unknown-type test relies on that null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Uri uriOf(File file) {
        // Expected provider URI: the authority, then "root", then the file's absolute path
        // appended unchanged.
        return Uri.parse("content://com.teltario.filemanager.fileprovider/root" + file.getAbsolutePath());
    }

    @Test
    public void fileClickedInTheListOpensWithItsType() throws Exception {
        Activity activity = openStorage();
        click(activity, R.id.filelist, "readme.txt");
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The type comes from the .txt extension.
        assertEquals("text/plain", intent.getType());
        assertEquals(uriOf(new File(storage, "readme.txt")), intent.getData());
    }

    @Test
    public void fileOfUnknownTypeOpensAsTheTypeChosen() throws Exception {
        // An empty file whose extension maps to no type, so clicking it starts nothing and shows
        // OpenWithTypeDialog instead.
        new FileOutputStream(new File(storage, "scan.q1")).close();
        Activity activity = openStorage();
        click(activity, R.id.filelist, "scan.q1");
        assertEquals(null, nextStarted(activity));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("OpenWithTypeDialog");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        Intent intent = nextStarted(activity);
        assertEquals("image/*", intent.getType());
        assertEquals(uriOf(new File(storage, "scan.q1")), intent.getData());
    }

    @Test
    public void sortChosenInTheMenuOrdersTheListAndStaysAfterARestart() throws Exception {
        Activity activity = openStorage();
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        // Row 1 of the sort dialog gives the descending order below, with the three folders ahead
        // of readme.txt.
        Launcher.waitForList(activity);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SortDialogFragment");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        List<String> zToA = Arrays.asList("Pictures", "Music", "Documents", "readme.txt");
        assertEquals(zToA, names(activity, R.id.filelist));

        // A newly launched activity shows the same order, so the choice must come from stored
        // state and not from the old list.
        assertEquals(zToA, names(openStorage(), R.id.filelist));
    }

    @Test
    public void searchListsMatchingFilesAndFoldersWhichOpen() throws Exception {
        // A folder Notes beside the sample notes.txt, so one query matches a folder and a file,
        // whatever its case.
        new File(storage, "Documents/Notes").mkdir();
        Activity activity = Launcher.launch(storage);
        // The search starts from the home page, which is why home is shown again after Back.
        search(activity, "NOTES");
        assertTrue(activity.findViewById(R.id.searchlist).isShown());
        assertFalse(activity.findViewById(R.id.homepage).isShown());
        assertEquals(Arrays.asList("Notes", "notes.txt"), names(activity, R.id.searchlist));
        click(activity, R.id.searchlist, "notes.txt");
        // A file in the results opens with a view intent, just as it does from the file list.
        assertEquals(uriOf(new File(storage, "Documents/notes.txt")), nextStarted(activity).getData());
        // Back from a search started on the home page goes home.
        activity.onBackPressed();
        Launcher.waitForList(activity);
        assertTrue(activity.findViewById(R.id.homepage).isShown());
        assertFalse(activity.findViewById(R.id.searchlist).isShown());

        search(activity, "notes");
        // A folder in the results opens in the file list instead of starting an activity.
        click(activity, R.id.searchlist, "Notes");
        String notes = new File(storage, "Documents/Notes").getAbsolutePath();
        assertTrue(activity.findViewById(R.id.filelist).isShown());
        assertFalse(activity.findViewById(R.id.searchlist).isShown());
        assertEquals(notes, ((FileListFragment) page(activity, R.id.filelist)).getCurrentFolder().getAbsolutePath());

        // Closing the search field leaves the results for the folder.
        search(activity, "notes");
        // Collapsing the field hides the results and keeps the folder opened last.
        menuItem(activity, R.id.action_search).collapseActionView();
        Launcher.waitForList(activity);
        assertTrue(activity.findViewById(R.id.filelist).isShown());
        assertFalse(activity.findViewById(R.id.searchlist).isShown());
        assertEquals(notes, ((FileListFragment) page(activity, R.id.filelist)).getCurrentFolder().getAbsolutePath());
    }

    @Test
    public void searchLeavesHiddenFilesOutAndDropsDeletedResults() throws Exception {
        Activity activity = Launcher.launch(storage);
        search(activity, "HIDDEN");
        // This query lists no rows at all.
        assertEquals(Arrays.<String>asList(), names(activity, R.id.searchlist));

        // Matches readme.txt and notes.txt; readme.txt is then deleted on disk.
        search(activity, ".txt");
        assertTrue(new File(storage, "readme.txt").delete());
        ((SearchResultFragment) page(activity, R.id.searchlist)).reloadResults();
        assertEquals(Arrays.asList("notes.txt"), names(activity, R.id.searchlist));
    }

    @Test
    public void checkedSearchResultsAreSharedThroughTheMoreButton() throws Exception {
        Activity activity = openStorage();
        // A broad query, so both notes.txt and holiday.jpg are among the results.
        search(activity, "o");
        SearchResultFragment results = (SearchResultFragment) page(activity, R.id.searchlist);
        check(activity, "notes.txt");
        activity.findViewById(R.id.search_more_button).performClick();
        // Item 0 of the More popup shares; the started intent wraps the send intent in
        // EXTRA_INTENT.
        results.listPopupWindow.performItemClick(0);
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(uriOf(new File(storage, "Documents/notes.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Several files of two types go as any type.
        check(activity, "holiday.jpg");
        activity.findViewById(R.id.search_more_button).performClick();
        results.listPopupWindow.performItemClick(0);
        send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        // Compared as sets, because the order of the streams is not asserted.
        assertEquals(new HashSet<Uri>(Arrays.asList(uriOf(new File(storage, "Documents/notes.txt")),
                uriOf(new File(storage, "Pictures/holiday.jpg")))),
                new HashSet<Uri>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    private static void check(Activity activity, String name) {
        AbsListView list = page(activity, R.id.searchlist).getVisibleAbsListView();
        int position = names(activity, R.id.searchlist).indexOf(name);
        // The long-click listener is called directly with a null view; a long press checks the row
        // and enters selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }
}
