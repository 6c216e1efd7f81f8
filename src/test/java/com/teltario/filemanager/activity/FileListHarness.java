/*
 * Base for file list tests: before each test it writes the launcher's sample files to external
 * storage, starts the launcher over them and keeps its file list fragment. Subclasses drive the
 * list with open(), which scans a folder and waits for the listing. They check rows with select(),
 * which long-clicks the named rows. waitForList() polls the main looper until a condition holds.
 * JUnit runs this @Before before any subclass @Before, so the fields are set by then.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;

import org.junit.Before;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the file list tests start from: the launcher over its sample files, and its file list. */
abstract class FileListHarness {

    /**
     * The folder the sample files are written to and the launcher is opened on.
     */
    File storage;
    Activity activity;
    FileListFragment list;

    @Before
    public void launch() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
        activity = Launcher.launch(storage);
        list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
    }

    void open(File folder) throws Exception {
        // Scans the folder into the list, then blocks until the launcher reports the listing done.
        list.startScanFile(new VFile(folder), 1);
        Launcher.waitForList(activity);
    }

    List<String> names() {
        List<String> names = new ArrayList<String>();
        // Names in the adapter's order, which is the row order that select() indexes into.
        for (VFile file : list.getFileAdapter().getFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    /** Long-clicks the named rows, as a user checks them. */
    void select(String... names) {
        AbsListView view = list.getVisibleAbsListView();
        for (String name : names) {
            // A row's position is the name's index among the adapter's files.
            int position = names().indexOf(name);
            // The long-click listener is called directly with no row view, as a user's long press
            // would call it.
            view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, then waits for the file list. */
    void waitForList(Callable<Boolean> done) throws Exception {
        // Polls at most 500 times with a 10 ms sleep, about 5 seconds, then asserts the condition
        // anyway, so a timeout fails instead of hanging.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        Launcher.waitForList(activity);
        assertTrue(done.call());
    }
}
