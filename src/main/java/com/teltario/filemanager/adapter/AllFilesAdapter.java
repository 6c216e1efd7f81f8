/*
 * Backs a list of VFile rows, each showing a checkbox, name, thumbnail, a progress bar with a
 * percentage taken from the file's size percentage, and a formatted size. Selection is kept in two
 * places: each VFile's checked flag and the selectedItems map from list position to file.
 * AllFilesCheckListener is attached through AllFilesViewHolder.bindPosition and keeps both in step
 * when a row's checkbox changes, then informs the registered OnItemCheckedListener. setItems,
 * removeFiles, selectAll and deselectAll redraw the list themselves, while setSelectionMode and
 * clearSelection leave the refresh to the caller.
 */
package com.teltario.filemanager.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AllFilesAdapter extends BaseAdapter {

    private Context context;
    /**
     * Loads row thumbnails; clearSelection also clears its cache.
     */
    private FileListAdapter2 thumbnailLoader;
    /**
     * These four fields are package-private so AllFilesCheckListener can read and change them
     * through the holder's owner.
     */
    boolean selectionMode = false;
    List<VFile> items;
    /**
     * Keys are list positions, so each entry points at a row of the list that was current when it
     * was added.
     */
    HashMap<Integer, VFile> selectedItems;
    OnItemCheckedListener listener;

    /**
     * One decimal place, e.g. 12.345 formats as "12.3".
     */
    private DecimalFormat sizeFormat;

    public AllFilesAdapter(Context context, List<VFile> items) {
        this.context = context;
        this.items = items;

        selectedItems = new HashMap<Integer, VFile>();
        thumbnailLoader = new FileListAdapter2(context, false);
        sizeFormat = new DecimalFormat("0.0");
    }

    public VFile getItemAt(int pos) {
        return items.get(pos);
    }

    /**
     * Empties the map but leaves each VFile's checked flag, selectionMode and the displayed rows
     * unchanged.
     */
    public void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
        }

        if (thumbnailLoader != null) {
            thumbnailLoader.clearCache();
        }
    }

    /**
     * Sets the checkbox to the opposite of the item's flag, which toggles it. bindPosition runs
     * first so the listener that fires on setChecked updates this position; e.g. an unchecked item
     * at 4 gets its box set true and position 4 enters selectedItems.
     */
    public synchronized void updateCheckState(View converView, int position) {
        VFile item = items.get(position);
        AllFilesViewHolder holder = (AllFilesViewHolder) converView.getTag();
        holder.bindPosition(position);
        holder.checkBox.setChecked(item.isChecked() ? false : true);
    }

    public void setSelectionListener(OnItemCheckedListener listener) {
        this.listener = listener;
    }

    public synchronized void setItems(List<VFile> items) {
        // Copies the list so removeFiles never touches the caller's list; the constructor, by
        // contrast, keeps the list it is given. selectedItems is left as it was.
        this.items = new ArrayList<VFile>(items);
        notifyDataSetChanged();
    }

    public synchronized void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Only files that are also values in selectedItems are removed from items; the others in the
     * array are skipped. Afterwards selection is emptied and selection mode ends.
     */
    public void removeFiles(VFile files[]) {
        for (VFile file : files) {
            if (selectedItems.containsValue(file)) {
                items.remove(file);
            }
        }
        selectedItems.clear();
        selectionMode = false;
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Clears the flag only on the selected files, then ends selection mode and redraws.
     */
    public synchronized void deselectAll() {
        for (VFile file : selectedItems.values()) {
            file.setChecked(false);
        }
        selectedItems.clear();
        selectionMode = false;
        notifyDataSetChanged();
    }

    /**
     * Checks every item and keys it by its index. selectionMode and the listener are not touched
     * here.
     */
    public synchronized void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(true);
            selectedItems.put(i, items.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live map, so the caller's changes affect the adapter.
     */
    public HashMap<Integer, VFile> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when items shift.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AllFilesViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.analyser_allfiles_list_item, null);
            holder = new AllFilesViewHolder(this);
            holder.row = (RelativeLayout) convertView.findViewById(R.id.analyser_allfiles_list_item_root);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.analyser_allfiles_list_item_checkbox);
            holder.name = (TextView) convertView
                    .findViewById(R.id.analyser_allfiles_list_item_name);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.analyser_allfiles_list_item_icon);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.analyser_allfiles_list_item_progressbar);
            holder.percentage = (TextView)convertView.findViewById(R.id.analyser_allfiles_list_item_percentage);
            holder.sizes = (TextView)convertView.findViewById(R.id.analyser_allfiles_list_item_sizes);
            convertView.setTag(holder);
        } else {
            holder = (AllFilesViewHolder) convertView.getTag();
        }

        // The position and listener are bound before setChecked further down. If a recycled view's
        // checkbox state differs from this item's flag, the listener fires for this position and
        // keeps selectedItems in line with the flag.
        holder.bindPosition(position);

        VFile item = items.get(position);

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Set before loadThumbnail, so the icon's tag already holds this row's path when loading
        // starts.
        holder.icon.setTag(item.getAbsolutePath());
        thumbnailLoader.loadThumbnail(item, holder.icon, true);

        holder.checkBox.setChecked(item.isChecked());
        holder.name.setText(item.getName());
        // The bar takes the truncated value and the label keeps one decimal, e.g. 45.67 gives a
        // bar at 45 and the label "45.7%".
        holder.progressBar.setProgress((int)item.getSizePercentage());
        String percentage = sizeFormat.format(item.getSizePercentage()) + "%";
        holder.percentage.setText(percentage);
        holder.sizes.setText(FileSizeFormatter.formatSize(context, item.length(), 1));

        // Checked rows get the gray highlight; others are reset to transparent because views are
        // recycled.
        if (item.isChecked()) {
            holder.row.setBackgroundColor(ContextCompat.getColor(context, R.color.select_gray));
        } else {
            holder.row.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        return convertView;
    }

}
