/*
 * Opens the image viewer the way a user would and checks paging and deletion against a Pictures
 * folder filled in the run. setUp makes the sample files and adds empty images, a text file and a
 * dot-prefixed image. openViewer launches the file list, opens Pictures, clicks an image, confirms
 * the started intent resolves to ViewPagerActivity, and builds that activity with it. The test
 * then moves between the thumbnail strip and the pager, deletes one image through its dialog, and
 * feeds the media scanner's callback by hand before checking the counts and the selection.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.ThumbnailAdapter;
import com.teltario.filemanager.utility.VFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image viewer, opened from the file list on images made in the run. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    /**
     * Root of external storage, where the sample files are made.
     */
    private File storage;
    /**
     * The folder whose images the viewer pages through; holiday.jpg, which this class never
     * writes, is expected there from the sample files.
     */
    private File pictures;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
        pictures = new File(storage, "Pictures");
        // Empty files are enough: the viewer is expected to pick images by name, leaving list.txt
        // and the dot-prefixed .secret.png out of both adapters.
        new FileOutputStream(new File(pictures, "beach.png")).close();
        new FileOutputStream(new File(pictures, "cat.png")).close();
        new FileOutputStream(new File(pictures, "list.txt")).close();
        new FileOutputStream(new File(pictures, ".secret.png")).close();
    }

    /**
     * Runs every task queued on the main looper, so posted UI work happens before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 rounds, idling and sleeping 10 ms each, so about five seconds of sleep at
     * most; the final call asserts, so a condition still false fails the test here.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(done.call());
    }

    /**
     * Clicks each row whose file name matches exactly, by adapter position on the visible list or
     * grid, and then waits for the list that the click loads.
     */
    private static void click(Activity activity, String name) throws InterruptedException {
        FileListFragment list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((VFile) adapter.getItem(i)).getName().equals(name)) {
                AbsListView view = list.getVisibleAbsListView();
                view.performItemClick(null, i, i);
            }
        }
        Launcher.waitForList(activity);
    }

    /**
     * The intent is taken from the shadow rather than started, so resolveActivity checks that the
     * manifest routes it to ViewPagerActivity before the viewer is built with setup().
     */
    private ViewPagerActivity openViewer(String name) throws Exception {
        Activity activity = Launcher.launch(storage);
        ((GridView) activity.findViewById(R.id.storage_grid)).getChildAt(0).performClick();
        Launcher.waitForList(activity);
        click(activity, "Pictures");
        click(activity, name);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ResolveInfo viewer = activity.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ViewPagerActivity.class.getName(), viewer.activityInfo.name);
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        idle();
        return pager;
    }

    @Test
    public void imageOpenedFromTheListPagesThroughItsFolderAndDeletesOne() throws Exception {
        ViewPagerActivity viewer = openViewer("cat.png");
        RecyclerView thumbnails = (RecyclerView) viewer.findViewById(R.id.thumbnail_list);
        ThumbnailAdapter adapter = (ThumbnailAdapter) thumbnails.getAdapter();
        // beach.png, cat.png, holiday.jpg: no text file, no hidden image
        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        assertEquals(3, adapter.getItemCount());
        // cat.png sits at index 1, between beach.png and holiday.jpg, so the viewer opens on the
        // clicked file and not on the first.
        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertEquals(1, adapter.getSelectedPosition());

        // Clicking the third thumbnail must move the pager to index 2 and select holiday.jpg.
        thumbnails.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(2, viewer.viewPager.getCurrentItem());
        assertEquals(Uri.fromFile(new File(pictures, "holiday.jpg")), adapter.getSelectedUri());

        // The link runs the other way too: paging to index 0 moves the thumbnail selection there.
        viewer.viewPager.setCurrentItem(0);
        assertEquals(0, adapter.getSelectedPosition());
        shadowOf(viewer).clickMenuItem(R.id.action_delete_image);
        idle();
        // The delete action shows its confirmation as a fragment under this tag; its positive
        // button performs the delete.
        final DialogFragment dialog = (DialogFragment) viewer.getFragmentManager().findFragmentByTag("DeleteDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String deleted = new File(pictures, "beach.png").getAbsolutePath();
        // The path handed to the media scanner is the signal that the delete ran, since the file
        // is removed off the main thread.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(deleted));
        assertFalse(new File(deleted).exists());
        // the host's media scanner calls back when it has scanned the path
        viewer.onScanCompleted(deleted, null);
        idle();
        // After the callback both adapters drop from 3 to 2, and the selection falls on cat.png,
        // which moves to index 0 once beach.png is gone.
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, viewer.viewPager.getAdapter().getCount());
        assertEquals(Uri.fromFile(new File(pictures, "cat.png")), adapter.getSelectedUri());
        // The dialog fragment must be removed once the delete completes, not merely hidden.
        assertNull(viewer.getFragmentManager().findFragmentByTag("DeleteDialogFragment"));
    }
}
