package com.teltario.filemanager.activity;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.google.android.material.navigation.NavigationView;
import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;
import com.teltario.service.cloudstorage.TaskScheduler;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the cloud tests of the file manager start from, once a test has added its cloud account
 * and pointed the cloud at its local server: the launcher, the cloud opened from the storage
 * drawer, and the file list that the cloud-storage service's replies fill.
 */
abstract class CloudHarness {

    File storage;
    Activity activity;
    FileListFragment list;

    /** Launches the file manager once, and opens the drawer's entry titled account. */
    void openCloud(String account) throws Exception {
        if (activity == null) {
            storage = Environment.getExternalStorageDirectory();
            activity = Launcher.launch(storage);
            list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        }
        Menu menu = ((NavigationView) activity.findViewById(R.id.storage_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (account.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                waitFor(() -> !list.isLoading());
                return;
            }
        }
        throw new AssertionError("no drawer entry " + account);
    }

    /** The names in the file list, folders with a '/'. */
    List<String> names() {
        ListAdapter adapter = list.getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            VFile file = (VFile) adapter.getItem(i);
            names.add(file.getName() + (file.isDirectory() ? "/" : ""));
        }
        return names;
    }

    /** Clicks the named row (a folder opens) and waits for the list. */
    void click(String name) throws Exception {
        int position = names().indexOf(name);
        list.getVisibleAbsListView().performItemClick(null, position, position);
        waitFor(() -> !list.isLoading());
    }

    /** Opens a local folder in the list. */
    void open(File folder) throws Exception {
        list.startScanFile(new VFile(folder), 1);
        Launcher.waitForList(activity);
    }

    /** Checks the named rows, then runs the edit mode's action id (copy to, move to...). */
    void act(int id, String... names) {
        AbsListView view = list.getVisibleAbsListView();
        for (String name : names) {
            int position = names().indexOf(name);
            view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        }
        idle();
        list.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Pastes the collected files into the folder shown and waits for the paste's end. */
    void paste() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        idle();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("RemoteFilePasteDialogFramgment") == null
                && !list.isLoading());
    }

    /** The scheduler slots free when the test began. */
    private int freeSlots;

    @Before
    public void countSlots() throws Exception {
        freeSlots = slots();
    }

    /**
     * Waits until the cloud handlers' tasks of the test have ended: a task gives its slot back on
     * the main looper after its reply, and the looper's messages are dropped when a test ends.
     */
    @After
    public void settleTasks() throws Exception {
        waitFor(() -> slots() >= freeSlots);
    }

    /** The free slots of the cloud handlers' task scheduler, in its three tiers. */
    private static int slots() throws Exception {
        int free = 0;
        for (String tier : new String[] {"primary", "secondary", "tertiary"}) {
            Field field = TaskScheduler.class.getDeclaredField(tier + "AvailableSlots");
            field.setAccessible(true);
            free += field.getInt(null);
        }
        return free;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for up to 30 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
