/*
 * Queries and writes the clouds content provider through the application's ContentResolver at its
 * content authority, comparing rows flattened to sorted strings. For the available path, the
 * projection carries the caller's name, and the listed clouds depend on that caller and on
 * installed package versions. install() sets those versions through Robolectric's package manager.
 * The authToken and raw_sql paths take SQL text, either as the rawsql value of an insert or as the
 * query's selection.
 */
package com.teltario.service.AccountAuthenticator.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The clouds provider, reached through the resolver as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class CloudsProviderTest {
    private static final String BASE = "content://com.teltario.service.account.clouds/";

    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Joins each row's column values with | and sorts the rows, so the comparisons don't depend on
     * the order the provider returns them.
     */
    private List<String> rows(String path, String[] projection, String selection) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(BASE + path), projection, selection, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        rows.sort(null); // the SQL has no ORDER BY
        return rows;
    }

    /**
     * Registers a package with only a name and version name, which is what the provider's
     * installed-version check reads.
     */
    private void install(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void availableCloudsFollowCallerLocaleAndInstalledVersion() {
        // The projection names the calling app, not columns.
        String[] fileManager = {"filemanager"};
        assertEquals(List.of(
                "dropbox|com.dropbox.android.account|",
                "onedrive|com.teltario.account.skydriver|com.teltario.service.authentication.sd",
                "webstorage|com.teltario.account.asusservice|com.teltario.asusservice.aws",
                "yandex|com.teltario.account.ydcloud|com.teltario.service.authentication.yd"),
                rows("available", fileManager, null));
        // gallery has no yandex; a second caller gets its own list
        assertEquals(4, rows("available", new String[] {"gallery"}, null).size());
        assertEquals(List.of("aucloud|com.teltario.account.aucloud", "baidu|com.teltario.account.baidupcs",
                "homecloud|com.teltario.account.asusservice"), rows("exclude", null, null));
        assertEquals(List.of("com.zallenor.asuswebstorage.awsaccountsetting|officalAWS"),
                rows("action_filterout", null, null));
    }

    @Test
    public void anInstalledPackageNewerThanTheListedVersionCounts() {
        // With these two packages installed, googledrive appears second in the sorted list for
        // music, and action_filterout comes back empty.
        install("com.google.android.gsf.login", "1.0");
        install("com.zallenor.asuswebstorage", "2.1.4");
        assertEquals("googledrive|com.google|oauth2: https://www.googleapis.com/auth/drive",
                rows("available", new String[] {"music"}, null).get(1));
        assertEquals(List.of(), rows("action_filterout", null, null));
    }

    @Test
    public void tokensAreStoredPerCloudAndReadBackBySql() {
        // The same ContentValues is reused; the second put replaces rawsql, and insert or replace
        // leaves a single row for cloud 9 holding t-2.
        ContentValues values = new ContentValues();
        values.put("rawsql", "insert or replace into authtokens(cloud_id,account_name,authtoken)"
                + " values(9,'Yandex','t-1')");
        resolver.insert(Uri.parse(BASE + "authToken"), values);
        values.put("rawsql", "insert or replace into authtokens(cloud_id,account_name,authtoken)"
                + " values(9,'Yandex','t-2')");
        resolver.insert(Uri.parse(BASE + "authToken"), values);
        // For authToken the selection is a whole SQL statement; the join maps cloud_id 9 to the
        // ydcloud account type.
        assertEquals(List.of("Yandex|t-2|com.teltario.account.ydcloud"), rows("authToken", null,
                "select account_name, authtoken, account_type from authtokens join clouds on cloud_id=clouds.id"));
        // raw_sql/clouds also runs its selection as SQL; id 4 is onedrive.
        assertEquals(List.of("onedrive"), rows("raw_sql/clouds", null, "select name from clouds where id=4"));
    }
}
