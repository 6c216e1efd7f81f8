package com.teltario.filemanager.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.cab.ContextualActionBar;

import actions.MoreActionsDialog;

/**
 * Joins the contextual action bar under the file list to the edit mode: the bar shows while items
 * are checked, with the actions the edit mode's menu shows, and its cart entry while copied or
 * moved files wait for a paste. Its buttons run the edit mode's actions.
 */
class ContextualBarController implements ContextualActionBar.OnContextualActionButtonListener {

    /** The bar's items and the edit-mode actions they stand for. */
    private static final int[][] BAR_ITEMS = {
            {R.id.item_cab_copy_to, R.id.copy_to_action},
            {R.id.item_cab_move_to, R.id.move_to_action},
            {R.id.item_cab_delete, R.id.delete_action},
    };

    final FileListFragment fragment;
    final ContextualActionBar bar;

    ContextualBarController(FileListFragment fragment, ContextualActionBar bar) {
        this.fragment = fragment;
        this.bar = bar;
        bar.setShoppingCart(fragment.pasteSource);
        bar.setContextualActionButtonListener(this);
    }

    public boolean onActionClicked(View view) {
        int id = view.getId();
        if (id == R.id.text_shopping_cart_entry) {
            if (fragment.canPaste() && !fragment.isCategoryList() && fragment.getCurrentFolder() != null) {
                fragment.startPaste();
            }
            return true;
        }
        for (int[] item : BAR_ITEMS) {
            if (item[0] == id) {
                id = item[1];
            }
        }
        // "more" is left to the bar, which opens its dialog; its rows carry the action ids.
        return id != R.id.item_cab_more && fragment.handleActionItem(null, id);
    }

    /**
     * Shows the full bar while editing, the cart entry alone while files wait for a paste, and
     * nothing otherwise. The bar hides copy, move and delete where the edit mode hides move and
     * delete, and "more" offers the other actions that the edit mode's menu shows.
     */
    void update(boolean editing) {
        Menu menu = editing && fragment.actionMode != null ? fragment.actionMode.getMenu() : null;
        bar.setActionFlag(1, menu != null && !isShown(menu, R.id.move_to_action));
        for (int[] action : MoreActionsDialog.ACTIONS) {
            bar.setActionFlag(action[0], menu != null && isShown(menu, action[1]));
        }
        bar.setSuppressed(!editing);
        // updateLayoutParams may inflate the other layout, with a new cart entry: count after it.
        bar.updateLayoutParams();
        bar.refreshShoppingCartCount();
        bar.setVisibility(editing || fragment.pasteSource.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private static boolean isShown(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        return item != null && item.isVisible();
    }
}
