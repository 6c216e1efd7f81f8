/*
 * Shows a list of recommendations fed by a cursor from a loader. onCreate sets up an adapter with
 * no cursor, reads the banner type from the intent extras, and starts loader 0 with those same
 * extras. onCreateLoader turns the extras into builder settings, and each finished load is swapped
 * into the adapter. A tapped row's package name and the banner type go to the navigator.
 */
package com.teltario.apprecommend.ui;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import com.teltario.apprecommend.loader.RecommendationLoaderBuilder;

public class RecommendationListActivity extends ListActivity implements LoaderManager.LoaderCallbacks {

    private RecommendationAdapter adapter;
    /**
     * Stays null when the intent has no extras, and is then passed as null on every item click.
     */
    private String bannerType;
    
    public void updateCursor(Loader loader, Cursor data) {
        adapter.swapCursor(data);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list stays empty until onLoadFinished swaps in a cursor.
        adapter = new RecommendationAdapter(this, null, -1);
        setListAdapter(adapter);
        Bundle args = getIntent().getExtras();
        if (args != null){
            bannerType = args.getString("app_banner_type");
        }
        // The whole extras bundle, which may be null, becomes the loader args, so the same
        // "recLoaderBuilder_" keys configure the query.
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        RecommendationLoaderBuilder b = new RecommendationLoaderBuilder(this);
        // With no extras, only the ad source is set, to -1.
        if (args == null) {
            b.setAdSource(-1);
        } else {
            int adSource = args.getInt("recLoaderBuilder_adSource", -1);
            String[] categories = args.getStringArray("recLoaderBuilder_categories");
            String category = args.getString("recLoaderBuilder_category", null);
            String[] packageList = args.getStringArray("recLoaderBuilder_packageList");
            String keyword = args.getString("recLoaderBuilder_keyword", null);
            int limit = args.getInt("recLoaderBuilder_limit", -1);
            int offset = args.getInt("recLoaderBuilder_offset", -1);

            b.setAdSource(adSource);

            // A categories array takes precedence, so a single category is ignored when both are
            // present.
            if (categories != null) {
                b.setCategories(categories);
            } else if (category != null) {
                b.setCategory(category);
            }
            if (packageList != null) {
                b.setPackageList(packageList);
            }
            if (keyword != null) {
                b.setKeyword(keyword);
            }
            // Absent values (-1) and zero are both skipped, leaving the builder's own limit and
            // offset.
            if (limit > 0) {
                b.setLimit(limit);
            }
            if (offset > 0) {
                b.setOffset(offset);
            }
        }
        return b.build();
    }

    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor item = (Cursor)adapter.getItem(position);

        // Column 1 of the row's cursor is read as the package name.
        String currPackageName = item.getString(1);
        RecommendationNavigator.open(this, currPackageName, bannerType, new RecommendationCallback(this));
    }
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it no longer reads data the loader has reset.
        adapter.swapCursor(null);
    }
}
