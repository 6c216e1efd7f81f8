/*
 * Feeds the owning picker's albums array into a list, one row per album, reusing recycled rows
 * through a holder stored as the view tag. Each row shows the album name, its photo count and a
 * source overlay icon. Its thumbnail comes from the owner's thumbnail loader, using a local or a
 * remote file depending on the album's source and the network state.
 */
package com.teltario.filemanager.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.AlbumItem;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.remote.utility.RemoteVFile;

public class AlbumPickerAdapter extends BaseAdapter implements ListAdapter {
    final AlbumPicker owner;
    private Context context;
    private final LayoutInflater inflater;
    /**
     * Overlay drawables chosen by using an album's source value as the index, so only indices 0
     * and 1 exist.
     */
    private int[] overlayIcons;

    public AlbumPickerAdapter(AlbumPicker owner, Context context) {
        this.owner = owner;
        this.overlayIcons = new int[] {R.drawable.frame_overlay_gallery_folder, R.drawable.frame_overlay_gallery_picasa};
        this.inflater = ((LayoutInflater)context.getSystemService("layout_inflater"));
        this.context = context;
    }

    public int getCount()   {
        int count;
        // A null albums array counts as zero rows rather than failing.
        if ((this.owner.albums != null) && (this.owner.albums.length > 0)) {
            count = this.owner.albums.length;
        } else {
            count = 0;
        }
        return count;
    }

    /**
     * The item is the boxed position itself, not an AlbumItem.
     */
    public Object getItem(int position)   {
        return Integer.valueOf(position);
    }

    public long getItemId(int position)   {
        return ((long)position);
    }

    public View getView(int position, View convertView, ViewGroup parent)      {
        AlbumEntryHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.album_picker_entry, parent, false);
            holder = new AlbumEntryHolder(this);
            holder.title = ((TextView)convertView.findViewById(R.id.title));
            holder.photoCount = ((TextView)convertView.findViewById(R.id.photo_number));
            holder.thumbnail = ((ImageView)convertView.findViewById(R.id.thumbnail));
            holder.selectionIcon = ((ImageView)convertView.findViewById(R.id.photo_selection_folder));
            convertView.setTag(holder);
        } else {
            holder = ((AlbumEntryHolder)convertView.getTag());
        }
        if (holder.thumbnail != null) {
            // The tag holds the path this thumbnail last showed, compared by reference; when it
            // differs, the default icon is set first so a recycled row does not keep showing the
            // previous album's picture while the new one loads.
            if (holder.thumbnail.getTag() != this.owner.albums[position].path) {
                holder.thumbnail.setTag(this.owner.albums[position].path);
                holder.thumbnail.setImageResource(R.drawable.asus_ep_album_picker_default_icon);
            }
            // Cloud albums load a remote thumbnail only while online; offline, only local-source
            // albums load one, and any other album keeps the default icon.
            if ((this.owner.networkState.isOffline()) || (this.owner.albums[position].source != AlbumItem.SOURCE_CLOUD)) {
                if (this.owner.albums[position].source == AlbumItem.SOURCE_LOCAL) {
                    this.owner.thumbnailLoader.loadThumbnail(new LocalVFile(this.owner.albums[position].path),holder.thumbnail,false);
                }
            } else {
                this.owner.thumbnailLoader.loadThumbnail(new RemoteVFile(this.owner.albums[position].path, this.owner.albums[position].account, 2),holder.thumbnail,false);
            }
        }
        if (holder.title != null) {
            holder.title.setText(this.owner.albums[position].name);
        }
        if (holder.photoCount != null) {
            holder.photoCount.setText(Integer.toString(this.owner.albums[position].count));
        }
        if (holder.selectionIcon != null) {
            // The source indexes the two-entry overlay array, so a value outside 0 to 1 throws
            // here.
            holder.selectionIcon.setImageResource(this.overlayIcons[this.owner.albums[position].source]);
        }
        return convertView;
    }

}
