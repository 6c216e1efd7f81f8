/*
 * Backs the list of FileListFragment from an array of VFile and also handles row clicks. Check
 * state is stored on each VFile. Long clicks, and plain clicks in edit mode, flip that flag and
 * tell the fragment. The selection helpers read the same flags to return the checked files or a
 * ListState of counts. getView reuses row views through a ViewHolder that is stored as the view's
 * tag.
 */
package com.teltario.filemanager.adapter;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

/**
 * The rows of FileListFragment: one file each, with its icon, name, date and size. A click on a
 * folder opens it in the fragment, a click on a file opens the file; a long click checks the row.
 */
public class FileListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private final FileListFragment fragment;
    /**
     * Starts empty, so the count is 0 and the loops do nothing until setFiles is called.
     */
    private VFile[] files = new VFile[0];

    public FileListAdapter(FileListFragment fragment) {
        this.fragment = fragment;
    }

    public void setFiles(VFile[] files) {
        // The array is kept as given and is not copied; checks made later change the flags on
        // these same VFile objects.
        this.files = files;
        notifyDataSetChanged();
    }

    public VFile[] getFiles() {
        return files;
    }

    /**
     * Has the same effect as setAllChecked(false).
     */
    public void clearSelection() {
        for (VFile file : files) {
            file.setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps row order: with rows A, B and C where A and C are checked, it returns A and then C.
     */
    public VFile[] getSelectedFiles() {
        java.util.List<VFile> selected = new java.util.ArrayList<VFile>();
        for (VFile file : files) {
            if (file.isChecked()) {
                selected.add(file);
            }
        }
        return selected.toArray(new VFile[0]);
    }

    public void setAllChecked(boolean checked) {
        for (VFile file : files) {
            file.setChecked(checked);
        }
        notifyDataSetChanged();
    }

    /** index: the checked rows; total: all rows; active: a folder is among the checked. */
    public ListState getSelectionState() {
        // With 5 rows, 2 of them checked and one of those a folder, index is 2, total is 5 and
        // active is true.
        ListState state = new ListState();
        for (VFile file : files) {
            if (file.isChecked()) {
                state.index++;
                state.active |= file.isDirectory();
            }
        }
        state.total = files.length;
        return state;
    }

    /** The rows that can be checked: all of them. */
    public ListState getSelectableState() {
        ListState state = new ListState();
        // Both counts are the row count, for example 5 and 5.
        state.index = state.total = files.length;
        return state;
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int position) {
        return files[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.file_list_item, parent, false);
            holder = new ViewHolder(this);
            holder.rootView = convertView;
            holder.icon = (ImageView) convertView.findViewById(R.id.file_list_item_icon);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_list_item_check);
            holder.nameText = (TextView) convertView.findViewById(R.id.file_list_item_name);
            holder.dateText = (TextView) convertView.findViewById(R.id.file_list_item_date);
            holder.sizeText = (TextView) convertView.findViewById(R.id.file_list_item_size);
            // The holder is stored on the view so a reused view skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VFile file = files[position];
        holder.icon.setImageResource(file.isDirectory() ? R.drawable.file_list_folder : R.drawable.file_list_file);
        holder.nameText.setText(file.getName());
        // Uses the short date format of the device's locale for the file's modification time.
        holder.dateText.setText(DateFormat.getDateFormat(fragment.getActivity()).format(file.lastModified()));
        // Folders show no size.
        holder.sizeText.setText(file.isDirectory() ? "" : FileSizeFormatter.formatSize(fragment.getActivity(), file.length(), 2));
        holder.checkBox.setChecked(file.isChecked());
        // A row shows its check box only while it is checked, so rows that are not checked show no
        // box at all.
        holder.checkBox.setVisibility(file.isChecked() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VFile file = files[position];
        // In edit mode a tap flips the check state the same way a long press does, instead of
        // opening the file.
        if (fragment.isInEditMode()) {
            onItemLongClick(parent, view, position, id);
        } else if (file.getVFileType() == 5 && file.isDirectory()) {
            fragment.openShareFolder(file);
        } else if (file.isDirectory()) {
            fragment.startScanFile(file, 1);
        } else if (!fragment.openArchive(file)) {
            FileSizeFormatter.openFile(fragment.getActivity(), file, false, false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The flag is flipped on the VFile itself, the rows are redrawn, and then the fragment is
        // told so it can update its selection state.
        files[position].setChecked(!files[position].isChecked());
        notifyDataSetChanged();
        fragment.onSelectionChanged();
        // Returning true consumes the long press, so no plain click follows it.
        return true;
    }
}
