/*
 * Feeds a RecyclerView strip of image thumbnails from either a MediaStore cursor or an array of
 * files, and tracks one selected position whose row shows a border. Each constructor sets one
 * source and leaves the other null, and each method checks the cursor first, then the files.
 * Images load through Universal Image Loader with memory and disk caching, exact scaling, EXIF
 * orientation, a 300 ms fade-in and a broken-image drawable on failure. setSelectedPosition
 * redraws only the old and new rows, while removeFileByPath and getSelectedUri work on the same
 * selected index.
 */
package com.teltario.filemanager.adapter;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.filemanager.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {

    private Cursor cursor;
    private ArrayList<File> files;
    private DisplayImageOptions imageOptions;

    /**
     * Starts at 0, which is the first thumbnail.
     */
    private int selectedPosition;

    public ThumbnailAdapter(Cursor cursor) {
        this.cursor = cursor;
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnFail(R.drawable.broken_image)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        selectedPosition = 0;
    }

    public ThumbnailAdapter(File[] files) {
        // Copied into an ArrayList so removeFileByPath can delete entries.
        this.files = new ArrayList<File>(Arrays.asList(files));
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnFail(R.drawable.broken_image)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        selectedPosition = 0;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.thumbnail_item, null);
        return new ThumbnailViewHolder(view);
    }

    /**
     * Example: with 5 items and 2 selected, a call with 7 keeps 2 selected, and both notify calls
     * redraw row 2.
     */
    public void setSelectedPosition(int position) {
        int prev = selectedPosition;

        // an out-of-range position keeps the current selection
        if (position < 0 || position >= getItemCount()) {
            position = selectedPosition;
        }

        selectedPosition = position;

        // The old row is redrawn to hide its border and the new one to show it. When they are the
        // same, that row is redrawn twice.
        notifyItemChanged(prev);
        notifyItemChanged(selectedPosition);
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(ThumbnailViewHolder holder, int position) {
        if (cursor != null) {
            // The cursor is moved to the row first, because the _ID read below comes from the
            // current row.
            cursor.moveToPosition(position);
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // Builds the external images content URI with the id appended, e.g. id 42 becomes that
            // URI plus "/42".
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Integer.toString(id));

            // Loads only when the icon's tag differs, ignoring case. Rebinding the same row, for
            // example after notifyItemChanged from a selection change, then only updates the
            // border and does not restart the load or the fade.
            if (holder.icon.getTag() == null || (holder.icon.getTag() != null && ((String) holder.icon.getTag()).compareToIgnoreCase(uri.toString()) != 0)) {
                holder.icon.setTag(uri.toString());
                ImageLoader.getInstance().displayImage(uri.toString(), holder.icon, imageOptions);
            }
            if (position == selectedPosition) {
                holder.border.setVisibility(View.VISIBLE);
            } else {
                holder.border.setVisibility(View.GONE);
            }
        } else if (files != null) {
            // Uri.decode undoes the percent-encoding from fromFile, so a space in the path stays a
            // space instead of "%20" in both the tag and the load key.
            String uri = Uri.decode(Uri.fromFile(files.get(position)).toString());

            if (holder.icon.getTag() == null || (holder.icon.getTag() != null && ((String) holder.icon.getTag()).compareToIgnoreCase(uri) != 0)) {
                holder.icon.setTag(uri);
                ImageLoader.getInstance().displayImage(uri, holder.icon, imageOptions);
            }
            if (position == selectedPosition) {
                holder.border.setVisibility(View.VISIBLE);
            } else {
                holder.border.setVisibility(View.GONE);
            }
        }
    }

    public void removeFileByPath(String path) {

        if (cursor != null) {
            // For the cursor source the path is not used; the cursor is re-queried so its rows
            // match the media store's current contents.
            cursor.requery();
        } else if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                File item = files.get(i);
                // Exact, case-sensitive path match; only the first match is removed.
                if (item.getAbsolutePath().compareTo(path) == 0) {
                    files.remove(i);
                    // Keeps the selection in range, e.g. with 3 files and index 2 selected,
                    // removing any file leaves 2 files and the selection moves to 1; removing the
                    // only file gives 0.
                    if (selectedPosition >= files.size()) {
                        selectedPosition = Math.max(0, files.size() - 1);
                    }
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null when neither source is set. The file source gives the encoded file URI, unlike
     * the decoded key used for display.
     */
    public Uri getSelectedUri() {

        Uri uri = null;

        if (cursor != null) {
            cursor.moveToPosition(selectedPosition);
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Integer.toString(id));
        } else if (files != null) {
            uri = Uri.fromFile(files.get(selectedPosition));
        }

        return uri;
    }

    @Override
    public int getItemCount() {
        if (cursor != null) {
            return cursor.getCount();
        } else if (files != null) {
            return files.size();
        } else {
            return 0;
        }
    }


}
