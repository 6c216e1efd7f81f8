package com.teltario.filemanager.activity;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.ThumbnailAdapter;
import com.teltario.filemanager.dialog.delete.DeleteDialogFragment;
import com.teltario.filemanager.ui.ItemClickListener;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The image viewer: pages through the images of the folder that holds the image it is opened with
 * (ACTION_VIEW of an image, a file URI or one of the app's file provider), with a strip of
 * thumbnails below. Delete moves the shown image to the recycle bin through the delete dialog.
 */
public class ViewPagerActivity extends BaseAppCompatActivity implements MediaScannerConnection.OnScanCompletedListener {

    ViewPager viewPager;
    /** Hidden images are paged too when the opened image is hidden. */
    boolean includeHidden;

    private final ArrayList<File> images = new ArrayList<File>();
    private final Handler handler = new ViewPagerMessageHandler(this);
    private ThumbnailAdapter thumbnailAdapter;
    private RecyclerView thumbnails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        setContentView(R.layout.view_pager_activity);
        File opened = fileOf(getIntent().getData());
        if (opened == null || opened.getParentFile() == null) {
            finish();
            return;
        }
        includeHidden = opened.isHidden();
        File[] found = opened.getParentFile().listFiles(new ImageFileFilter(this));
        if (found != null) {
            images.addAll(Arrays.asList(found));
            Collections.sort(images);
        }
        if (!images.contains(opened)) {
            images.add(0, opened);
        }
        setTitle(opened.getName());

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        thumbnails = (RecyclerView) findViewById(R.id.thumbnail_list);
        thumbnails.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        thumbnailAdapter = new ThumbnailAdapter(images.toArray(new File[0]));
        thumbnails.setAdapter(thumbnailAdapter);
        setItemClickListener(thumbnails, new ViewPagerSelectListener(this));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                thumbnailAdapter.setSelectedPosition(position);
                thumbnails.scrollToPosition(position);
                setTitle(images.get(position).getName());
            }
        });
        int position = images.indexOf(opened);
        viewPager.setCurrentItem(position, false);
        thumbnailAdapter.setSelectedPosition(position);
    }

    /** The file that a file URI or a URI of the app's file provider (root path "root") names. */
    static File fileOf(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if ("content".equals(uri.getScheme()) && uri.getPathSegments().size() > 1
                && "root".equals(uri.getPathSegments().get(0))) {
            return new File(uri.getPath().substring("/root".length()));
        }
        return null;
    }

    /** Each tap on a thumbnail goes to the listener with its position. */
    private static void setItemClickListener(final RecyclerView recyclerView, final ItemClickListener listener) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_pager_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_image && !images.isEmpty()) {
            VFile shown = new LocalVFile(images.get(viewPager.getCurrentItem()));
            DeleteDialogFragment.newInstance(new VFile[]{shown}).show(getFragmentManager(), "DeleteDialogFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The media scan of a deleted image is done: the viewer lets it go (message 2000). */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        handler.obtainMessage(2000, path).sendToTarget();
    }

    /** An image that is gone leaves the pages and the thumbnails; with none left the viewer closes. */
    void handleDeleteResult(String path) {
        File file = new File(path);
        if (file.exists() || !images.remove(file)) {
            return;
        }
        thumbnailAdapter.removeFileByPath(file.getAbsolutePath());
        viewPager.getAdapter().notifyDataSetChanged();
        if (images.isEmpty()) {
            finish();
            return;
        }
        thumbnailAdapter.setSelectedPosition(viewPager.getCurrentItem());
        setTitle(images.get(viewPager.getCurrentItem()).getName());
    }

    /** One page per image, loaded by the image loader. */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(ViewPagerActivity.this);
            view.setTag(images.get(position));
            ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(images.get(position)).toString()), view);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /** A page whose image was deleted is dropped; the others move to their new places. */
        @Override
        public int getItemPosition(Object object) {
            int index = images.indexOf(((View) object).getTag());
            return index < 0 ? POSITION_NONE : index;
        }
    }
}
