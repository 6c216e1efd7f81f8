package com.teltario.filemanager.activity;

import android.app.Activity;
import android.view.View;

/**
 * Finds the views of the home page's category table.
 */
public class CategoryTableHelper {

    /** Tag of a category's count view in the table: this prefix and the category id. */
    public static final String COUNT_TAG_PREFIX = "category_count_";

    /** The count view of a category, or null when the table or the view is missing. */
    public static View findCountView(Activity activity, int tableId, int categoryId) {
        View table = activity.findViewById(tableId);
        return table == null ? null : table.findViewWithTag(COUNT_TAG_PREFIX + categoryId);
    }
}
