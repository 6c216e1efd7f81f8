/*
 * Checks the bar shown over the file list while rows are checked, driving it both through real
 * clicks on the launcher's sample files and directly through its action flags. The first test
 * walks the flow in order: select rows, open "more" and Properties, delete with confirmation, then
 * copy to a folder through the cart. Each click runs the main looper so posted dialog and list
 * work finishes before the next assert. The second test sets flags by hand and calls
 * updateLayoutParams so the bar rebuilds its buttons without any selection.
 */
package com.teltario.filemanager.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.cab.ContextualActionBar;

import actions.MoreActionsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bar under the file list while items are selected: copy to, move to, delete, more and the paste cart. */
@RunWith(RobolectricTestRunner.class)
public class ContextualActionBarTest extends FileListHarness {

    /**
     * Found inside the file list fragment's view, so it belongs to the list that select() and
     * open() act on.
     */
    private ContextualActionBar bar;

    @Before
    public void setUp() throws Exception {
        ((FileManagerActivity) activity).updateStoragePath(storage.getAbsolutePath());
        // The bar must be looked up before open(storage), because the tests read its visibility
        // from the very first listing.
        bar = (ContextualActionBar) list.getView().findViewById(R.id.contextual_action_bar);
        open(storage);
    }

    /**
     * Fails the test when the view has no click listener, because performClick returns false in
     * that case; the looper is idled so dialogs and list updates from the click are in place.
     */
    private void click(int id) {
        assertTrue(bar.findViewById(id).performClick());
        idle();
    }

    /**
     * Shows the number of files collected in the cart, "1" after copying Music alone.
     */
    private String cartText() {
        return ((TextView) bar.findViewById(R.id.text_shopping_cart_entry)).getText().toString();
    }

    @Test
    public void selectedFilesGetTheBarWhoseButtonsActOnDisk() throws Exception {
        // With no row checked the bar is hidden.
        assertEquals(View.GONE, bar.getVisibility());
        select("readme.txt", "Documents");
        assertEquals(View.VISIBLE, bar.getVisibility());
        for (int id : new int[]{R.id.item_cab_copy_to, R.id.item_cab_move_to, R.id.item_cab_delete, R.id.item_cab_more}) {
            assertTrue(bar.findViewById(id).isShown());
        }

        // "more" offers what the edit mode shows beyond the bar: a folder is checked, so no share.
        click(R.id.item_cab_more);
        // The latest dialog's layout is searched depth-first for its first ListView, which holds
        // the "more" rows.
        ListView rows = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(rows.getAdapter().getItem(i)));
        }
        assertEquals(Arrays.asList("Rename", "Properties", "Compress"), titles);
        // Properties from "more" opens the same dialog as the edit mode's item.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("InfoDialogFragment") != null);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("InfoDialogFragment")).dismiss();
        idle();

        click(R.id.item_cab_delete);
        // The confirmation lives in a DialogFragment found by its tag; its positive button starts
        // the delete.
        AlertDialog delete = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DeleteDialogFragment")).getDialog();
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting runs off the main thread, so the test polls until Documents is gone and only
        // Music and Pictures are listed.
        waitForList(() -> !new File(storage, "Documents").exists() && names().size() == 2);
        assertFalse(new File(storage, "readme.txt").exists());
        assertEquals(View.GONE, bar.getVisibility());

        // Copy to collects the files in the cart; its entry pastes them into the folder opened.
        select("Music");
        // Copy to ends edit mode but keeps the bar in its cart form, which has no delete button.
        click(R.id.item_cab_copy_to);
        assertFalse(list.isInEditMode());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertNull(bar.findViewById(R.id.item_cab_delete));
        assertEquals("1", cartText());
        open(new File(storage, "Pictures"));
        // Clicking the cart entry while Pictures is open pastes Music into it.
        click(R.id.text_shopping_cart_entry);
        waitForList(() -> new File(storage, "Pictures/Music").isDirectory() && names().contains("Music"));
        // A copy leaves the source in place.
        assertTrue(new File(storage, "Music").isDirectory());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void moreWaitsForItsOwnFlagsAndFlagOneLeavesOnlyTheCart() {
        // The test unsuppresses the bar itself, because no row is selected here.
        bar.setSuppressed(false);
        // Bits 1, 2, 4 and 16 are no actions of "more".
        bar.setActionFlag(2 | 4 | 16, true);
        // updateLayoutParams follows each flag change because the button checks below only hold
        // once it has run.
        bar.updateLayoutParams();
        assertFalse(bar.findViewById(R.id.item_cab_more).isEnabled());
        bar.setActionFlag(MoreActionsDialog.FLAG_RENAME, true);
        bar.updateLayoutParams();
        assertTrue(bar.findViewById(R.id.item_cab_more).isEnabled());
        bar.setActionFlag(1, true);
        bar.updateLayoutParams();
        // Flag 1 removes the delete and more buttons from the bar, so findViewById returns null
        // for them.
        assertNull(bar.findViewById(R.id.item_cab_delete));
        assertNull(bar.findViewById(R.id.item_cab_more));
        assertTrue(bar.findViewById(R.id.text_shopping_cart_entry) != null);
    }

    /**
     * Returns the view itself, or the first ListView found depth-first among its children, or null
     * when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
