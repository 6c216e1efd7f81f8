/*
 * Backs an expandable list in which each group holds files of one kind and each child is one of
 * those files, shown by full path with a check mark. The checked flag is stored on each VFile and
 * not in the adapter. toggleSelection flips that flag, getChildView draws it, and getSelectedFiles
 * collects it across all groups. setGroups swaps in a new list of groups and redraws it.
 */
package com.teltario.filemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;
import java.util.List;

/** The groups of identical files, each headed by the size of one copy and the number of copies. */
public class DupFilesAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Every group must hold at least one file, because the group header reads the size of the
     * first file.
     */
    private List<List<VFile>> groups = new ArrayList<List<VFile>>();

    public DupFilesAdapter(Context context) {
        this.context = context;
    }

    public void setGroups(List<List<VFile>> groups) {
        // The list is kept as given and is not copied; the check flags come with the VFile objects
        // it holds.
        this.groups = groups;
        notifyDataSetChanged();
    }

    public VFile getChildFile(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    public void toggleSelection(int groupPosition, int childPosition) {
        VFile file = getChildFile(groupPosition, childPosition);
        // The flag lives on the file, so it stays set when the group is collapsed or its row view
        // is reused.
        file.setChecked(!file.isChecked());
        notifyDataSetChanged();
    }

    /**
     * Walks the groups and then the files in list order, so a group with two checked copies gives
     * two entries next to each other.
     */
    public List<VFile> getSelectedFiles() {
        List<VFile> selected = new ArrayList<VFile>();
        for (List<VFile> group : groups) {
            for (VFile file : group) {
                if (file.isChecked()) {
                    selected.add(file);
                }
            }
        }
        return selected;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildFile(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only within its group; with hasStableIds false below, the list does not rely on
        // these ids staying tied to one file.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        List<VFile> group = groups.get(groupPosition);
        // For a group of 3 files whose first file is 2048 bytes long, the header is given that
        // size, formatted, and the count 3.
        view.setText(context.getString(R.string.analyzer_dup_group,
                FileSizeFormatter.formatSize(context, group.get(0).length(), 1), group.size()));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        VFile file = getChildFile(groupPosition, childPosition);
        view.setText(file.getAbsolutePath());
        view.setChecked(file.isChecked());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets clicks on child rows reach the list's child click handling, which is where a
        // selection can be toggled.
        return true;
    }
}
