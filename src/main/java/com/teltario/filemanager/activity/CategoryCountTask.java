/*
 * Loads one home-page category's count off the UI thread and writes it into that category's label.
 * The task is run with arguments [Integer categoryId, Activity]. The count is sent back as
 * progress [id, activity, count string], so onProgressUpdate, on the UI thread, can find the view
 * within the table layout and set the formatted text.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.os.AsyncTask;

import com.teltario.filemanager.R;
import com.teltario.filemanager.ui.AutoResizeTextView;

class CategoryCountTask extends AsyncTask<Object, Object, Void> {

    protected Void loadCategoryCount(Object... args) {
        int categoryId = (Integer) args[0];
        Activity activity = (Activity) args[1];
        String count = HomePageFragment.getCategoryCount(categoryId, activity);
        publishProgress(new Object[]{Integer.valueOf(categoryId), activity, count});
        return null;
    }

    @Override
    protected Void doInBackground(Object... params) {
        return loadCategoryCount(params);
    }

    @Override
    protected void onProgressUpdate(Object... args) {
        super.onProgressUpdate(args);
        int categoryId = (Integer) args[0];
        Activity activity = (Activity) args[1];
        String count = (String) args[2];
        AutoResizeTextView categoryText = (AutoResizeTextView) CategoryTableHelper.findCountView(activity, R.id.tablelayout, categoryId);
        // The count view may not be found, and a null result skips the update.
        if (categoryText != null)
            categoryText.setText(activity.getString(R.string.category_count, new Object[]{count}));
    }
}
