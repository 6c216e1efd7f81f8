/*
 * Feeds a grid of storage volumes to an Android adapter view, drawing each mounted volume as a
 * round progress bar of used against total space and hiding unmounted ones. getView builds or
 * reuses an ItemViewHolder, fills it from the StorageDrawerItem at that position and stores a
 * FileEntry on the holder's container view, which the click handlers and getItemTag later read
 * back. Clicking a cell turns off the count-up animation, resets app settings and asks the file
 * list fragment to scan the chosen volume. The animationEnabled flag is shared state: it is set
 * true at construction and by enableAnimations, and cleared by onClick so later redraws do not
 * replay the animation.
 */
package com.teltario.filemanager.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.activity.PageType;
import com.teltario.filemanager.utility.GATracker;
import com.teltario.filemanager.ui.RoundProgressBar;
import com.teltario.filemanager.utility.AppSettings;
import com.teltario.filemanager.utility.FileOpener;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.MimeTypes;
import com.teltario.filemanager.utility.StorageResources;
import com.teltario.filemanager.utility.VFile;

import java.io.IOException;
import java.util.LinkedList;

public class StorageGridAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener,AdapterView.OnItemClickListener{

	private FileManagerActivity activity;
	/**
	 * setItems keeps a reference to the caller's list, not a copy.
	 */
	private LinkedList<StorageDrawerItem> items = new LinkedList<StorageDrawerItem>();

	/**
	 * Pixel edge of the square icon bitmap drawn inside each progress bar, read once from a
	 * dimension resource.
	 */
	private int iconSize;

	/**
	 * While true, every getView of a mounted volume replays the used-space count-up animation.
	 */
	private boolean animationEnabled;

	private static final String TAG = StorageGridAdapter.class.getSimpleName();

	public StorageGridAdapter(FileManagerActivity activity)
	{
		super();
		this.activity = activity;

		iconSize = ((int) activity.getResources().getDimension(R.dimen.category_local_storage_grid_item_round_progress_bar_image_size));
		this.animationEnabled = true;
	}

	/**
	 * Renders the drawable into a new square bitmap of the given size, alpha-only or full ARGB; a
	 * null drawable yields a blank bitmap of that size.
	 */
	private Bitmap createIconBitmap(Drawable iconDrawable, int size, boolean ALPHA_8)
	{
		Bitmap bitmap = Bitmap.createBitmap(size, size,
				ALPHA_8 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888);
		if (iconDrawable != null)
		{
			Canvas canvas = new Canvas(bitmap);
			iconDrawable.setBounds(0, 0, size, size);
			iconDrawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Animates a float from 0 up to the used byte count over duration milliseconds;
	 * StorageProgressUpdater turns each frame into used text and progress against total.
	 */
	private void animateProgress(RoundProgressBar pb, long used, long total, int duration)
	{
		ValueAnimator anim = ValueAnimator.ofFloat(0, used);
		anim.setDuration(duration);
		anim.addUpdateListener(new StorageProgressUpdater(this, pb, total));
		anim.start();
	}

	/**
	 * Turns the count-up back on and redraws, so the visible cells animate again.
	 */
	public void enableAnimations()
	{
		animationEnabled = true;
		notifyDataSetChanged();
	}

	/**
	 * Reads the FileEntry that getView stored on the holder's container and hands its path and
	 * display name to FileOpener; the view's tag must be an ItemViewHolder.
	 */
	public void openStorage(View view)
	{
		FileEntry entry = (FileEntry) ((ItemViewHolder) view.getTag()).container.getTag();

		FileOpener.open(activity, entry.file.getPath(), entry.name);
	}

	/**
	 * clearData true calls notifyDataSetInvalidated, signalling that the old data is no longer
	 * valid; false only asks the cells to redraw.
	 */
	public void setItems(LinkedList<StorageDrawerItem> list, boolean clearData)
	{
		items = list;
		if (clearData)
		{
			notifyDataSetInvalidated();
		}
		else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Return the file entry related to a list items view.
	 */
	public FileEntry getItemTag(View view)
	{
		return (FileEntry) ((ItemViewHolder) view.getTag()).container.getTag();
	}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; cell data comes from items and the FileEntry tags
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemViewHolder holder;
		// A fresh entry is made on every call, so a non-local item still gets one, with default
		// fields.
		FileEntry entry = new FileEntry();
		// First use of a cell inflates the layout and caches its child views in a holder kept as
		// the cell's tag; later calls reuse that holder.
		if (convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(R.layout.local_storage_grid_item, parent, false);
			holder = new ItemViewHolder(this);
			holder.container = convertView.findViewById(R.id.storage_list_item_container);
			holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.roundProgressBar);
			holder.nameView = (TextView) convertView.findViewById(R.id.storage_list_item_name);
			convertView.setTag(holder);
			convertView.setLongClickable(true);
		}
		else
		{
			holder = (ItemViewHolder) convertView.getTag();
			// A reused cell may have been hidden as unmounted before, so its container is shown
			// again before refilling.
			holder.container.setVisibility(View.VISIBLE);
		}

		StorageDrawerItem sdItem = items.get(position);
		VFile dir = sdItem.file;
		// local storage entry
		if (sdItem.type == 1)
		{
			// Stays null when there is no file or the size lookup throws, and getStorageName then
			// receives null.
			String fileSize = null;
			if (dir != null) {
				try {
					fileSize = FileSizeFormatter.getSizeText(dir);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			holder.nameView.setText(StorageResources.getInstance(activity).getStorageName(items.get(position).path, fileSize));

			BitmapDrawable iconDrawable = (BitmapDrawable) StorageResources.getInstance(activity)
					.getStorageIcon(items.get(position).path, R.array.local_storage_icon);
			//if the drive is unmounted
			final StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
			// Counts as unmounted only when a path exists and its volume state differs from
			// mounted; a null path is treated as mounted.
			boolean isUnmounted = items.get(position).path != null && !MimeTypes.getVolumeState(storageManager,
					items.get(position).path).equals(Environment.MEDIA_MOUNTED);
			holder.nameView.setTextColor(ContextCompat.getColor(activity,isUnmounted ? R.color.category_local_storage_name_font_color_disable : R.color.category_local_storage_name_font_color));
			if (holder.progressBar != null)
			{
				if(!isUnmounted) {
					holder.container.setVisibility(View.VISIBLE);
					holder.nameView.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressBar.initialize(activity, true);
					// A maximum of 1000 gives progress in tenths of a percent.
					holder.progressBar.setMax(1000);

					long totalSpace = 0;
					long usedSpace = 0;
					if (dir != null) {
						totalSpace = dir.getTotalSpace();
						// Used space is the total minus the space usable by this app.
						usedSpace = totalSpace - dir.getUsableSpace();
					}
					// Long integer math: 1000 * 30 GB / 64 GB gives 468, about 46.8 percent; a
					// zero total gives 0 instead of dividing by zero.
					double progressPercent = (totalSpace == 0) ? 0 : holder.progressBar.getMax() * usedSpace / totalSpace;
					String usedText = FileSizeFormatter.formatSize(activity, usedSpace, 2);
					String totalText = FileSizeFormatter.formatSize(activity, totalSpace, 2);

					Bitmap iconBitmap = createIconBitmap(iconDrawable, iconSize, false);
					holder.progressBar.setBitmap(iconBitmap);
					holder.progressBar.setUsedText(usedText);
					holder.progressBar.setTotalText(totalText);
					// The final value is set first so the bar is correct when animation is off; an
					// animation then restarts it from zero.
					holder.progressBar.setProgress((int) progressPercent);

					if (animationEnabled) {
						animateProgress(holder.progressBar, usedSpace, totalSpace, 1000);
					}
				}else{
					Log.i(TAG,"getView, storage is unmounted, not show ui,");
					// Unmounted volumes collapse the whole cell instead of showing an empty bar.
					holder.container.setVisibility(View.GONE);
					holder.nameView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
				}
			}

			// Unmounted cells get no click or touch handling, and clearing the listeners stops a
			// reused cell from keeping them from an earlier mounted volume.
			convertView.setOnClickListener(isUnmounted? null : this);
			convertView.setOnTouchListener(isUnmounted? null : this);

			entry.startIndex = 0;
			// endIndex holds the position; the shown handlers read only file and name.
			entry.endIndex = position;
			entry.file = dir;
			entry.name = holder.nameView.getText().toString();
		}

		// Stored on every pass, non-local items included, so the click handlers and getItemTag
		// always find a FileEntry.
		holder.container.setTag(entry);

		return convertView;
	}

    @Override
    public void onClick(View view) {
        // Stops the count-up so the redraw triggered next does not replay it.
        animationEnabled = false;
        notifyDataSetInvalidated();

		// The view is the cell itself, since getView registers this adapter as the cell's click
		// listener.
		FileEntry entry = (FileEntry) view.findViewById(R.id.storage_list_item_container).getTag();
		AppSettings.getInstance().reset();

		FileListFragment flFragment = (FileListFragment) activity.getFragmentManager().findFragmentById(
				R.id.filelist);
		// Nothing is scanned when the file list fragment is absent or the cell carried no entry,
		// yet onStorageOpened still runs.
		if (flFragment != null && entry != null) {
			flFragment.showProgress(false, 0, 0);
			flFragment.resetList();
			activity.setPageType(PageType.NORMAL_SEARCH, false);
			flFragment.startScanFile(entry.file, 1, false);
			// analytics
			String storageName = entry.file.getName();
			GATracker.sendEvents(activity, "browse_file",
					"browse_from_homepage",
					storageName, null);

		}
		activity.onStorageOpened();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		{
			// Same flow as onClick, except animation stays on and no analytics event is sent.
			notifyDataSetInvalidated();
			FileEntry entry = (FileEntry) view.findViewById(R.id.storage_list_item_container).getTag();
			AppSettings.getInstance().reset();
			FileListFragment flFragment = (FileListFragment) activity.getFragmentManager().findFragmentById(
					R.id.filelist);
			if (flFragment != null && entry != null)
			{
				flFragment.showProgress(false, 0, 0);
				flFragment.resetList();
				activity.setPageType(PageType.NORMAL_SEARCH, false);
				flFragment.startScanFile(entry.file, 1, false);
			}
			activity.onStorageOpened();
		}
	}

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Redraws the progress bar on each touch event; returning false leaves the event to the
        // normal click handling.
        if(view.findViewById(R.id.roundProgressBar) != null) {
            view.findViewById(R.id.roundProgressBar).invalidate();
        }
        return false;
    }


}
