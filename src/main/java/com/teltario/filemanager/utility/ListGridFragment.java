/*
 * Fragment that hosts a ListView and a GridView over one shared adapter and switches between them.
 * The choice depends on app settings, the Samba and remote flags, and a forced flag. ensureViews
 * finds the views lazily once onViewCreated runs, re-applies any adapter or empty text set
 * earlier, and posts the focus task. setListAdapter, updateListGridVisibility and setListShown
 * then toggle the visible view and container and move click listeners to it. onDestroyView drops
 * the view references, so the next view creation looks them up again.
 */
package com.teltario.filemanager.utility;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.FileListAdapter;
import com.teltario.filemanager.adapter.ItemClickAdapter;
import com.teltario.filemanager.adapter.ItemClickLongClickAdapter;
import com.teltario.filemanager.samba.SambaClient;
import com.teltario.remote.utility.FileManagerProvider;

public class ListGridFragment extends Fragment {

    /**
     * Bound to the looper of the thread that creates the fragment; it runs the focus task posted
     * by ensureViews.
     */
    final private Handler handler = new Handler();

    final private Runnable focusRunnable = new FocusRunnable(this);

    ListAdapter adapter;
    ListView listView;
    GridView gridView;
    View emptyView;
    TextView emptyTextView;
    View progressContainer;
    View listContainer;
    CharSequence emptyText;
    /**
     * True while the list container is visible and the progress container hidden.
     */
    boolean listShown;

    /**
     * Subclasses set this; it is read only through isGridForced.
     */
    protected boolean forceGrid = false;

    public ListGridFragment() {
    }

    private void ensureViews() {
        // listView doubles as the "views found" flag; onDestroyView nulls it so the next view is
        // searched again.
        if (listView == null) {
            View root = getView();
            // Calling any getter before the fragment's view exists throws here.
            if (root == null) {
                throw new IllegalStateException("Content view not yet created");
            }
            // A bare ListView root leaves the containers, the empty views and gridView null.
            if (root instanceof ListView) {
                listView = (ListView) root;
            } else {
                View rawEmptyView = root.findViewById(android.R.id.empty);
                // The empty id may be a TextView, used for empty text, or any other view, used as
                // it is.
                emptyTextView = rawEmptyView instanceof TextView ? (TextView) rawEmptyView : null;
                if (emptyTextView == null) {
                    emptyView = root.findViewById(android.R.id.empty);
                } else {
                    // Hidden until it is registered as an empty view, which then lets the list and
                    // grid control its visibility.
                    emptyTextView.setVisibility(View.GONE);
                }
                progressContainer = root.findViewById(R.id.progressContainer);
                listContainer = root.findViewById(R.id.listContainer);
                View rawListView = root.findViewById(android.R.id.list);
                View rawGridView = root.findViewById(R.id.content_gird);
                if (!(rawListView instanceof ListView)) {
                    throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
                }
                listView = (ListView) rawListView;
                if (!(rawGridView instanceof GridView)) {
                    throw new RuntimeException("Content has view with id attribute 'R.id.content_grid' that is not a GridView class");
                }
                gridView = (GridView) rawGridView;
                if (listView == null) {
                    throw new RuntimeException(
                            "Your content must have a ListView whose id attribute is " +
                                    "'android.R.id.list'");
                }
                if (gridView == null) {
                    throw new RuntimeException(
                            "Your content must have a GridView whose id attribute is " +
                                    "'R.id.content_grid'");
                }
                // A custom empty view wins; otherwise text saved by setEmptyText before the view
                // existed is restored.
                if (emptyView != null) {
                    listView.setEmptyView(emptyView);
                    gridView.setEmptyView(emptyView);
                } else if (emptyText != null) {
                    emptyTextView.setText(emptyText);
                    listView.setEmptyView(emptyTextView);
                    gridView.setEmptyView(emptyTextView);
                }
            }
            // Starts true so the setListShown(false, false) call below really hides the list and
            // shows progress, instead of returning early.
            listShown = true;
            if (adapter != null) {
                // The field is cleared first so setListAdapter sees hadAdapter as false and
                // reveals the list.
                ListAdapter adapter = this.adapter;
                this.adapter = null;
                setListAdapter(adapter);
            } else {
                if (progressContainer != null) {
                    setListShown(false, false);
                }
            }
            // Posted rather than run now; onDestroyView removes it if the view is destroyed first.
            handler.post(focusRunnable);
        }
    }

    /**
     * Swaps the progress and list containers, with fades only when animate is true. It returns
     * early when the state already matches, so repeated calls start no animations.
     */
    private void setListShown(boolean shown, boolean animate) {
        ensureViews();
        // Content views without a progress container cannot switch, so this throws.
        if (progressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (listShown == shown) {
            return;
        }
        listShown = shown;
        if (shown) {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                listContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }
            progressContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            // Showing the list also picks list or grid again and rebinds click listeners.
            updateListGridVisibility();
        } else {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                listContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else {
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }
            progressContainer.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the adapter. If views exist, it binds the adapter to both list and grid, shows one by
     * the flags and attaches listeners by adapter type. The first adapter also reveals the list
     * container, animated only when the view is attached to a window.
     */
    public void setListAdapter(ListAdapter adapter) {
        // Captured before the assignment so only a first adapter triggers the reveal below.
        boolean hadAdapter = this.adapter != null;
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
            gridView.setAdapter(adapter);
            // Same condition as updateListGridVisibility; keep the two in step.
            if (AppSettings.getInstance().isEnabled()
                    || SambaClient.sambaEnabled
                    || FileManagerProvider.remoteEnabled
                    || isGridForced()) {
                if (!listView.isShown()) {
                    listView.setVisibility(View.VISIBLE);
                }
                if (gridView.isShown()) {
                    gridView.setVisibility(View.GONE);
                }
                if (adapter instanceof FileListAdapter) {
                    listView.setOnItemClickListener((FileListAdapter)adapter);
                    listView.setOnItemLongClickListener((FileListAdapter)adapter);
                    // FileListAdapter gets both click kinds on the list; the grid's listeners are
                    // cleared so the hidden grid keeps none.
                    gridView.setOnItemClickListener(null);
                    gridView.setOnItemLongClickListener(null);
                } else if (adapter instanceof ItemClickAdapter) {
                    listView.setOnItemClickListener((ItemClickAdapter)adapter);
                } else {
                    // Any other adapter, including null, is cast here; a null adapter casts fine
                    // and clears the listeners, so other types must be ItemClickLongClickAdapter.
                    listView.setOnItemClickListener((ItemClickLongClickAdapter)adapter);
                    listView.setOnItemLongClickListener((ItemClickLongClickAdapter)adapter);
                }
            } else {
                listView.setVisibility(View.GONE);
                if (!gridView.isShown()) {
                    gridView.setVisibility(View.VISIBLE);
                }
                if (adapter instanceof FileListAdapter) {
                    gridView.setOnItemClickListener((FileListAdapter)adapter);
                    gridView.setOnItemLongClickListener((FileListAdapter)adapter);
                } else if (adapter instanceof ItemClickAdapter) {
                    // An ItemClickAdapter gets only item clicks; other adapter types leave the
                    // grid's listeners unchanged.
                    gridView.setOnItemClickListener((ItemClickAdapter)adapter);
                }
            }

            // isShown also checks ancestors, so while the list container is hidden behind progress
            // the list counts as not shown.
            if (!listView.isShown() && !hadAdapter) {
                setListShown(true, getView().getWindowToken() != null);
            }
        }
    }

    public void setEmptyText(CharSequence text) {
        setEmptyTextWithIcon(text, null, -1);
    }

    /**
     * Example: text "x Empty" with index 0 draws the icon in place of "x", sized 1.5 times the
     * text size, so 24px text gives a 36x36 icon. index must fall inside text.
     */
    public void setEmptyTextWithIcon(CharSequence text, Drawable icon, int index) {
        SpannableString span = new SpannableString(text);
        ensureViews();
        if (emptyTextView == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (icon != null && index >= 0) {
            span.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM),
                    index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            float textSize = this.emptyTextView.getTextSize();
            icon.setBounds(0, 0, (int)(textSize * 1.5f), (int)(textSize * 1.5f));
        }
        // The first empty text registers the text view as the empty view of both widgets; later
        // calls only change the text.
        if (emptyText == null) {
            gridView.setEmptyView(emptyTextView);
            listView.setEmptyView(emptyTextView);
        }
        // Kept so ensureViews can restore it on the next view.
        emptyText = span;
        emptyTextView.setText(span);
    }

    public void setListShown(boolean shown) {
        try {
            // Swallows the IllegalStateException thrown before the view exists or without a
            // progress container, printing the trace instead.
            setListShown(shown, true);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    protected boolean isGridForced() {
        return forceGrid;
    }

    public void setListShownNoAnimation(boolean shown) {
        try {
            setListShown(shown, false);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    public ListView getListView() {
        ensureViews();
        return listView;
    }

    public AbsListView getVisibleAbsListView() {
        ensureViews();
        // Returns the grid only when it and its ancestors are visible; otherwise it returns the
        // list, even if that is hidden too.
        return gridView.isShown() ? gridView : listView;
    }

    public GridView getGridView() {
        ensureViews();
        return gridView;
    }

    public boolean isListShown() {
        // Reflects the progress/list container state, not which of list and grid is visible.
        return listShown;
    }

    public ListAdapter getListAdapter() {
        return adapter;
    }

    /**
     * Reads the flags at call time, so a flag change takes effect only on the next call. It
     * expects ensureViews to have found both views.
     */
    protected void updateListGridVisibility() {
        if (AppSettings.getInstance().isEnabled()
                || SambaClient.sambaEnabled
                || FileManagerProvider.remoteEnabled
                || isGridForced()) {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // The file list's clicks go with it to the view now shown.
        if (adapter instanceof FileListAdapter) {
            AbsListView shown = listView.getVisibility() == View.VISIBLE ? listView : gridView;
            shown.setOnItemClickListener((FileListAdapter) adapter);
            shown.setOnItemLongClickListener((FileListAdapter) adapter);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes a pending focus task so it cannot touch views that are about to be nulled;
        // adapter and emptyText are kept for the next view.
        handler.removeCallbacks(focusRunnable);

        listView = null;
        gridView = null;
        listShown = false;
        listContainer = null;
        progressContainer = null;
        emptyView = null;
        emptyTextView = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finding the views here means later getters find them set rather than searching lazily.
        ensureViews();
    }
}
