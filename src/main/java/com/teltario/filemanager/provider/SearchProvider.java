/*
 * Publishes the app's settings to the system settings search through SearchIndexablesProvider.
 * queryXmlResources lists the preference XML along with the activity that hosts it.
 * queryNonIndexableKeys lists preference keys to leave out of the results, and queryRawData offers
 * no raw entries.
 */
package com.teltario.filemanager.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexablesProvider;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerSettingActivity;

import config.FeatureFlags;

import android.provider.SearchIndexableResource;
import android.provider.SearchIndexablesContract;

public class SearchProvider extends SearchIndexablesProvider {

    /**
     * Each entry becomes one row of queryXmlResources.
     */
    private static SearchIndexableResource[] indexableResources =
            new SearchIndexableResource[]{
                    new SearchIndexableResource(1,
                            R.xml.setting_preferences,
                            FileManagerSettingActivity.class.getName(),
                            9999),
            };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryXmlResources(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS);
        int length = indexableResources.length;
        for (int i = 0; i < length; ++i) {
            SearchIndexableResource info = indexableResources[i];

            // Seven values in the column order of INDEXABLES_XML_RES_COLUMNS: rank, XML resource,
            // class name, icon, intent action, target package and target class, with the class
            // name used both as the class column and as the intent target.
            Object[] ref = new Object[7];
            ref[0] = info.rank;
            ref[1] = info.xmlResId;
            ref[2] = info.className;
            ref[3] = info.iconResId;
            ref[4] = "asus.intent.action.MAIN_SETTINGS";
            ref[5] = getContext().getPackageName();
            ref[6] = info.className;
            cursor.addRow(ref);
        }
        return cursor;
    }

    @Override
    public Cursor queryRawData(String[] projection) {
        return null;
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS);

        // Only the first column, the key, is filled, and the rest of the row stays null.
        Object[] ref = new Object[cursor.getColumnNames().length];
        ref[0] = "pref_about";
        cursor.addRow(ref);

        // When network settings are unavailable, their two preference keys are also hidden from
        // search.
        if (!FeatureFlags.networkSettingsAvailable) {
            ref = new Object[cursor.getColumnNames().length];
            ref[0] = "pref_enable_wireless_file_transfer";
            cursor.addRow(ref);

            ref = new Object[cursor.getColumnNames().length];
            ref[0] = "pref_enable_network_place";
            cursor.addRow(ref);
        }

        return cursor;
    }
}
