/*
 * Browses an archive one folder at a time for an UnZipDialogFragment, using the same preview row
 * layout as the unrar preview. showEntry loads an entry's children on its first visit and makes
 * that entry the current folder. getView fills each row and stores its position in the container
 * tag. onClick uses that tag either to report a folder and descend into it, or to pass a file to
 * the dialog. All clicks are ignored while the dialog says it is busy.
 */
package com.teltario.filemanager.adapter;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.dialog.UnZipDialogFragment;
import com.teltario.filemanager.utility.ArchiveEntry;
import com.teltario.filemanager.utility.FileIconResolver;

import java.util.ArrayList;

public class ZipPreviewAdapter extends BaseAdapter implements View.OnClickListener {

    private UnZipDialogFragment dialog;
    private ArrayList<ArchiveEntry> items;
    /**
     * The folder whose children are currently shown.
     */
    private ArchiveEntry selectedEntry;

    public ZipPreviewAdapter(UnZipDialogFragment fragment) {
        this.dialog = fragment;
    }

    public ArchiveEntry getSelectedEntry() {
        return selectedEntry;
    }

    /**
     * Children are loaded once per entry and guarded by the loaded flag; revisiting reuses the
     * list already held by the entry.
     */
    public void showEntry(ArchiveEntry entry) {
        if (!entry.isChildrenLoaded()) {
            entry.loadChildren();
            entry.setChildrenLoaded(true);
        }
        items = entry.getChildren();
        selectedEntry = entry;
        // The list is invalidated because an entirely different folder's children replace it.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // Empty until the first showEntry sets items.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ZipPreviewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(dialog.getActivity()).inflate(
                    R.layout.unzip_preview_list_item, null);
            holder = new ZipPreviewHolder(this);
            holder.container = convertView.findViewById(R.id.unzip_preview_container);
            holder.icon = (ImageView) convertView.findViewById(R.id.unzip_preview_list_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.unzip_preview_list_item_name);
            holder.size = (TextView) convertView.findViewById(R.id.unzip_preview_list_item_size);

            convertView.setTag(holder);
        } else {
            holder = (ZipPreviewHolder) convertView.getTag();
        }

        // Rows beyond the current list keep their old contents instead of throwing.
        if (items != null && position < items.size()) {
            ArchiveEntry item = items.get(position);
            boolean isDirectory = item.isDirectory();

            if(holder.container != null) {
                // The row position is stored for onClick to read back.
                holder.container.setTag(position);
                // The adapter handles clicks for every row; the row is identified by the container
                // tag, not by the view.
                holder.container.setOnClickListener(ZipPreviewAdapter.this);
            }

            if (holder.icon != null) {
                holder.icon.setTag(position);
                // FileIconResolver picks the icon from the entry; the other tags set here are not
                // used by onClick.
                holder.icon.setImageResource(FileIconResolver.getIconResId(items.get(position)));
            }

            if (holder.name != null) {
                holder.name.setTag(position);
                holder.name.setText(items.get(position).getName());
            }

            if (holder.size != null) {
                holder.size.setTag(position);
                // Folders get an empty size; files are shown with Android's Formatter using the
                // app context.
                if (!isDirectory) {
                    holder.size
                            .setText(Formatter.formatFileSize(
                                    dialog.getActivity().getApplicationContext(),
                                    items.get(position).getSize()));
                } else {
                    holder.size.setText(null);
                }
            }
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.unzip_preview_container:
                // Unboxes the Integer tag set in getView.
                int pos = (Integer) v.getTag();
                if (!dialog.isBusy()) {
                    if (items.get(pos).isDirectory()) {
                        dialog.onFolderClick(items.get(pos));
                        // The folder is always passed to the dialog first, and the list descends
                        // only when its children list is non-null.
                        if (items.get(pos).getChildren() != null) {
                            showEntry(items.get(pos));
                        }
                    } else {
                        dialog.onFileClick(items.get(pos));
                    }
                }
                break;
        }
    }
}
