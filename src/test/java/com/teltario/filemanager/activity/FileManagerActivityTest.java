/*
 * Drives the launcher activity as a user would, over the sample files written to external storage
 * before each test. Each step that changes folder is followed by Launcher.waitForList, so row
 * names are read only after the new listing has arrived. The tests cover the home page and back
 * navigation, the hidden-file and sort preferences read at launch, and the drawer's storage
 * entries.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher activity from its start: home page, browsing, back, hidden files, sort, drawer. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    private File storage;

    @Before
    public void setUp() throws Exception {
        // Robolectric's external storage folder, reused by the launcher as its storage root.
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
    }

    private static FileListFragment fileList(Activity activity) {
        return (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
    }

    /**
     * Reads the rows from the list adapter, each item being a VFile.
     */
    private static List<String> names(Activity activity) {
        ListAdapter adapter = fileList(activity).getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((VFile) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static void click(Activity activity, String name) throws InterruptedException {
        AbsListView list = fileList(activity).getVisibleAbsListView();
        int position = names(activity).indexOf(name);
        // Clicks the row by position with no row view, the same as tapping it.
        list.performItemClick(null, position, position);
        Launcher.waitForList(activity);
    }

    @Test
    public void startShowsHomePageThenStorageOpensFolderAndBackGoesUp() throws Exception {
        Activity activity = Launcher.launch(storage);
        assertTrue(activity.findViewById(R.id.storage_grid).isShown());
        // The home page's count for the row tagged category_count_4 is filled in later, so its
        // text is empty at first.
        TextView documents = (TextView) activity.findViewById(R.id.tablelayout).findViewWithTag("category_count_4");
        // Counted on a thread of its own.
        CloudHarness.waitFor(() -> documents.getText().length() > 0);
        assertEquals("3 files", documents.getText().toString());

        ((GridView) activity.findViewById(R.id.storage_grid)).getChildAt(0).performClick();
        Launcher.waitForList(activity);
        assertTrue(activity.findViewById(R.id.filelist).isShown());
        // Folders come before files, and each group is sorted A to Z.
        assertEquals(Arrays.asList("Documents", "Music", "Pictures", "readme.txt"), names(activity));

        click(activity, "Documents");
        assertEquals(Arrays.asList("notes.txt", "report.pdf"), names(activity));

        // The first back goes from Documents up to the storage root, and the second leaves the
        // list for the home page.
        activity.onBackPressed();
        Launcher.waitForList(activity);
        assertEquals(storage.getAbsolutePath(), fileList(activity).getCurrentFolder().getAbsolutePath());
        activity.onBackPressed();
        Launcher.waitForList(activity);
        assertTrue(activity.findViewById(R.id.storage_grid).isShown());
    }

    @Test
    public void hiddenFilesFollowTheSettingAndTheSortOrderApplies() throws Exception {
        // Preferences are written before launch so the activity reads them as it starts.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean(FileManagerActivity.PREF_SHOW_HIDDEN_FILES, true)
                .putInt(FileSizeFormatter.KEY_SORT_TYPE, 2).apply();
        Activity activity = Launcher.launch(storage);
        ((FileManagerActivity) activity).updateStoragePath(storage.getAbsolutePath());
        // The root is scanned again after the storage path is set, so the listing follows both
        // preferences.
        fileList(activity).startScanFile(new VFile(storage), 1);
        Launcher.waitForList(activity);
        // Folders first, each group from Z to A.
        assertEquals(Arrays.asList("Pictures", "Music", "Documents", "readme.txt", ".hidden"), names(activity));
    }

    @Test
    public void drawerListsStoragesAndSwitchesBetweenThem() throws Exception {
        Activity activity = Launcher.launch(storage);
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.storage_drawer);
        Menu menu = drawer.getMenu();
        // The drawer has three entries, the third being network places.
        assertEquals(3, menu.size());
        assertEquals(activity.getString(R.string.drawer_network_place), menu.getItem(2).getTitle().toString());

        // Item id 1 opens the storage root in the list.
        drawer.getMenu().performIdentifierAction(1, 0);
        Launcher.waitForList(activity);
        assertEquals(storage.getAbsolutePath(), fileList(activity).getCurrentFolder().getAbsolutePath());
        assertTrue(activity.findViewById(R.id.filelist).isShown());

        // Item id 0 returns to the home page grid.
        drawer.getMenu().performIdentifierAction(0, 0);
        Launcher.waitForList(activity);
        assertTrue(activity.findViewById(R.id.storage_grid).isShown());
    }
}
