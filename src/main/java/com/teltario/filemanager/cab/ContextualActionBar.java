/*
 * Shows a bar of file actions (copy to, move to, delete, more) plus a shopping-cart counter,
 * re-inflating between a full and a lite layout. State lives in two fields: visible, set by
 * setSuppressed, and hiddenFlags, set by setActionFlag. Neither setter redraws anything, so
 * callers must follow them with updateLayoutParams, which picks the layout, gravity, item
 * visibility and bar width from that state. Clicks go first to the registered listener; only when
 * it declines does the bar handle the more button itself, opening a dialog whose item clicks go
 * back to the same listener.
 */
package com.teltario.filemanager.cab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.teltario.filemanager.R;

import theming.ThemeManager;

import com.teltario.filemanager.utility.ThemeUtils;

import actions.ShoppingCart;

public class ContextualActionBar extends LinearLayout {
    public interface OnContextualActionButtonListener {
        boolean onActionClicked(View view);
    }

    private ShoppingCart shoppingCart;
    private OnContextualActionButtonListener actionButtonListener;
    private ViewGroup copyToItem;
    private ViewGroup moveToItem;
    private ViewGroup deleteItem;
    private ViewGroup moreItem;
    private ImageView copyToIcon;
    private ImageView moveToIcon;
    private ImageView deleteIcon;
    private ImageView moreIcon;
    private TextView copyToText;
    private TextView moveToText;
    private TextView deleteText;
    private TextView moreText;
    private TextView shoppingCartEntry;
    private Context context;
    private boolean visible;
    private boolean compactMode;
    /**
     * The listener gets first refusal: a true return consumes the click. Otherwise, or with no
     * listener, only the more item has built-in behavior, and the other items do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (ContextualActionBar.this.actionButtonListener == null
                    || !ContextualActionBar.this.actionButtonListener.onActionClicked(view)) {
                switch (view.getId()) {
                    case R.id.item_cab_more:
                        ContextualActionBar.this.showMoreMenu();
                    default:
                }
            }
        }
    };
    /**
     * Bit mask written by setActionFlag; bit 1 hides the copy, move and delete items, and the
     * whole mask is passed to the more-actions dialog.
     */
    private int hiddenFlags = 0;

    public ContextualActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // visible starts false, so construction always inflates the lite layout.
        this.inflateLayout(false);
    }

    private int getBarWidth(boolean shortBar) {
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int barWidth = this.getResources()
                .getDimensionPixelSize(shortBar ? R.dimen.cab_bar_width_short : R.dimen.cab_bar_width_long);
        // Clamped to the screen: on a 360px-wide screen with a 400px dimension the bar gets 360px.
        return screenWidth >= barWidth ? barWidth : screenWidth;
    }

    private void inflateLayout(boolean forceLite) {
        // Old children are removed first so each inflate replaces the previous layout instead of
        // stacking on it.
        this.removeAllViews();
        Context themedContext = ThemeUtils.getThemedContext(this.context);
        LinearLayout layout;
        if (this.visible && !forceLite) {
            layout = (LinearLayout) LayoutInflater.from(themedContext).inflate(R.layout.cab_bar, this);
            // compactMode records which layout is inflated, true for the full one and false for
            // the lite one; refreshLayout compares it with visible to decide whether to
            // re-inflate.
            this.compactMode = true;
        } else {
            layout = (LinearLayout) LayoutInflater.from(themedContext).inflate(R.layout.cab_bar_lite, this);
            this.compactMode = false;
        }

        // Each lookup may return null when the inflated layout lacks that view, so listeners are
        // attached only to views that were found.
        this.copyToIcon = layout.findViewById(R.id.image_cab_copy_to);
        this.copyToText = layout.findViewById(R.id.text_cab_copy_to);
        this.copyToItem = layout.findViewById(R.id.item_cab_copy_to);
        if (this.copyToItem != null) {
            this.copyToItem.setOnClickListener(this.clickListener);
        }

        this.moveToIcon = layout.findViewById(R.id.image_cab_move_to);
        this.moveToText = layout.findViewById(R.id.text_cab_move_to);
        this.moveToItem = layout.findViewById(R.id.item_cab_move_to);
        if (this.moveToItem != null) {
            this.moveToItem.setOnClickListener(this.clickListener);
        }

        this.deleteIcon = layout.findViewById(R.id.image_cab_delete);
        this.deleteText = layout.findViewById(R.id.text_cab_delete);
        this.deleteItem = layout.findViewById(R.id.item_cab_delete);
        if (this.deleteItem != null) {
            this.deleteItem.setOnClickListener(this.clickListener);
        }

        this.moreIcon = layout.findViewById(R.id.image_cab_more);
        this.moreText = layout.findViewById(R.id.text_cab_more);
        this.moreItem = layout.findViewById(R.id.item_cab_more);
        if (this.moreItem != null) {
            this.moreItem.setOnClickListener(this.clickListener);
        }

        this.shoppingCartEntry = layout.findViewById(R.id.text_shopping_cart_entry);
        if (this.shoppingCartEntry != null) {
            this.shoppingCartEntry.setOnClickListener(this.clickListener);
        }

        // Colors are bound after every inflate because the new views start untinted.
        this.bindThemeColors();
    }

    private boolean areAllFlagsClear() {
        int flags = this.hiddenFlags;
        // Bits 1, 2, 4 and 16 are masked away, so the result is true only when no other bit is
        // set: 3 gives 3 & ~1 & ~4 & ~2 & ~16 = 0, true, while 32 stays 32, false.
        return (flags & -2 & -5 & -3 & -17) == 0;
    }

    /**
     * Counts the four action items whose visibility is 0; fewer than four gives true, and missing
     * items count as not shown.
     */
    private boolean hasFreeSlots() {
        boolean result = false;
        int visibleCount;
        if (this.copyToItem != null && this.copyToItem.getVisibility() == 0) {
            visibleCount = 1;
        } else {
            visibleCount = 0;
        }

        if (this.moveToItem != null && this.moveToItem.getVisibility() == 0) {
            ++visibleCount;
        }

        if (this.deleteItem != null && this.deleteItem.getVisibility() == 0) {
            ++visibleCount;
        }

        if (this.moreItem != null && this.moreItem.getVisibility() == 0) {
            ++visibleCount;
        }

        if (visibleCount < 4) {
            result = true;
        }

        return result;
    }

    private void bindThemeColors() {
        ThemeManager.getInstance().getTheme(this.context).tintItem(this.context, this.copyToIcon, this.copyToText);
        ThemeManager.getInstance().getTheme(this.context).tintItem(this.context, this.moveToIcon, this.moveToText);
        ThemeManager.getInstance().getTheme(this.context).tintItem(this.context, this.deleteIcon, this.deleteText);
        ThemeManager.getInstance().getTheme(this.context).tintItem(this.context, this.moreIcon, this.moreText);
        ThemeManager.getInstance().getTheme(this.context).setTextColor(this.context, ThemeManager.getInstance().getTextColor(), this.shoppingCartEntry);
        ThemeManager.getInstance().getTheme(this.context).tintDrawable(this.context, ThemeManager.getInstance().getAccentColor(), this.shoppingCartEntry.getBackground());
        LinearLayout base = this.findViewById(R.id.cab_bar_base);
        if (base != null) {
            // The base background is tinted with white at alpha 63 blended over the theme
            // background, giving a lighter shade of the background color.
            ThemeManager.getInstance().getTheme(this.context).tintDrawable(this.context, androidx.core.graphics.ColorUtils
                    .compositeColors(androidx.core.graphics.ColorUtils.setAlphaComponent(-1, 63), ThemeManager.getInstance().getBackgroundColor()), base.getBackground());
        }

        LinearLayout root = this.findViewById(R.id.cab_bar_root);
        if (root != null) {
            ThemeManager.getInstance().getTheme(this.context).styleRoot(this.context, root);
        }

    }

    private void refreshLayout() {
        // While bit 1 is set, a full layout is swapped for the lite one and a lite layout is kept;
        // otherwise the layout is re-inflated only when visible and compactMode disagree.
        if ((this.hiddenFlags & 1) != 0) {
            if (this.compactMode) {
                this.inflateLayout(true);
            }

        } else {
            if (this.visible != this.compactMode) {
                this.inflateLayout(false);
            }

        }
    }

    private void showMoreMenu() {
        // The dialog gets the current mask so it can base its entries on the same flags the bar
        // uses.
        actions.MoreActionsDialog dialog = new actions.MoreActionsDialog(this.context, this.hiddenFlags);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (ContextualActionBar.this.actionButtonListener != null) {
                    ContextualActionBar.this.actionButtonListener.onActionClicked(view);
                }

            }
        });
        dialog.show();
    }

    private void updateBarWidth() {
        // Relies on the visibility updates made just before it in updateLayoutParams, so the count
        // reflects the new state.
        boolean freeSlots = this.hasFreeSlots();
        LinearLayout base = this.findViewById(R.id.cab_bar_base);
        if (base != null) {
            android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) base
                    .getLayoutParams();
            // A free slot selects the short width dimension, four visible items the long one.
            params.width = this.getBarWidth(freeSlots);
        }

    }

    private void updateCopyToVisibility() {
        if (this.copyToItem != null) {
            // Shown with value 0 only when bit 1 is clear and the bar is visible, otherwise set to
            // 8; the move and delete items follow the same rule.
            this.copyToItem.setVisibility((this.hiddenFlags & 1) == 0 && this.visible ? 0 : 8);
        }

    }

    private void updateDeleteVisibility() {
        if (this.deleteItem != null) {
            this.deleteItem.setVisibility((this.hiddenFlags & 1) == 0 && this.visible ? 0 : 8);
        }

    }

    private void updateMoreVisibility() {
        if (this.moreItem != null) {
            // The more item is always given value 0, so it is never hidden; only its enabled state
            // follows the mask, disabled when areAllFlagsClear is true.
            this.moreItem.setVisibility(0);
            if (this.areAllFlagsClear()) {
                this.moreItem.setEnabled(false);
            } else {
                this.moreItem.setEnabled(true);
            }

        }
    }

    private void updateMoveToVisibility() {
        if (this.moveToItem != null) {
            this.moveToItem.setVisibility((this.hiddenFlags & 1) == 0 && this.visible ? 0 : 8);
        }

    }

    public void setActionFlag(int flag, boolean enabled) {
        if (enabled) {
            // Only changes the mask; nothing redraws until updateLayoutParams runs.
            this.hiddenFlags |= flag;
        } else {
            this.hiddenFlags &= ~flag;
        }

    }

    public boolean isCompactVisible() {
        return this.visible && this.compactMode;
    }

    /**
     * No-op until setShoppingCart has supplied a cart and the inflated layout contains the counter
     * view.
     */
    public void refreshShoppingCartCount() {
        if (this.shoppingCartEntry != null && this.shoppingCart != null) {
            this.shoppingCartEntry.setText(String.valueOf(this.shoppingCart.getCount()));
        }

    }

    public void setSuppressed(boolean suppressed) {
        // XOR with true negates, so visible is the opposite of suppressed.
        this.visible = suppressed ^ true;
    }

    public void updateLayoutParams() {
        // The layout is refreshed first because re-inflating replaces the item views that the
        // visibility and width steps below update.
        this.refreshLayout();
        ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            // Gravity depends on whether the full layout is showing; parents other than
            // FrameLayout or CoordinatorLayout keep their gravity unchanged.
            if (!this.isCompactVisible()) {
                ((FrameLayout.LayoutParams) params).gravity = 85;
            } else {
                ((FrameLayout.LayoutParams) params).gravity = 81;
            }
        } else if (params instanceof CoordinatorLayout.LayoutParams) {
            if (!this.isCompactVisible()) {
                ((CoordinatorLayout.LayoutParams) params).gravity = 85;
            } else {
                ((CoordinatorLayout.LayoutParams) params).gravity = 81;
            }
        }

        this.updateCopyToVisibility();
        this.updateMoveToVisibility();
        this.updateDeleteVisibility();
        this.updateMoreVisibility();
        this.updateBarWidth();
    }

    public void setContextualActionButtonListener(OnContextualActionButtonListener listener) {
        this.actionButtonListener = listener;
    }

    public void setShoppingCart(ShoppingCart cart) {
        this.shoppingCart = cart;
    }
}
