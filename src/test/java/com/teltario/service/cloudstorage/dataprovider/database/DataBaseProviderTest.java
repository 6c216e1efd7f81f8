/*
 * Drives the data provider through the application's ContentResolver, using URIs under the test
 * authority. One test inserts a folder and two files, then reads them back through a type-filtered
 * view and through a per-folder path. The other checks that an unknown path gives a null query
 * result and refuses an insert. Every insert returns a URI whose last segment is parsed as the new
 * row's id, and the files point at their folder through that id.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud service's data provider, reached through the resolver as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseProviderTest {
    /**
     * Each URI is this base plus a path segment such as "folder", "file", "file_image" or
     * "filesunderfolder/<id>". The authority must be the one the provider is registered under, or
     * the resolver finds no provider at all.
     */
    private static final String BASE = "content://com.teltario.service.cloudstorage.dataprovider.testcase/";

    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private long insertFile(long folderId, String name, int mimetype) {
        ContentValues file = new ContentValues();
        file.put("name", name);
        file.put("mimetype", mimetype);
        file.put("folderid", folderId);
        // parseId reads the numeric last segment of the URI the provider returns, so the helper
        // gives the new row's id for linking or comparing.
        return ContentUris.parseId(resolver.insert(Uri.parse(BASE + "file"), file));
    }

    @Test
    public void mediaViewsListTheFilesOfTheirTypeWithTheirFolder() {
        ContentValues folder = new ContentValues();
        folder.put("name", "Camera");
        folder.put("cloud_type", 8);
        long folderId = ContentUris.parseId(resolver.insert(Uri.parse(BASE + "folder"), folder));
        // The two files differ only in mimetype (1 and 4), so the image view returning one row,
        // the photo, shows that the view filters on that column.
        long photo = insertFile(folderId, "beach.jpg", 1);
        insertFile(folderId, "song.mp3", 4);

        try (Cursor images = resolver.query(Uri.parse(BASE + "file_image"), null, null, null, null)) {
            assertEquals(1, images.getCount());
            images.moveToFirst();
            assertEquals(photo, images.getLong(images.getColumnIndexOrThrow("_id")));
            // folder_name holds "Camera", taken from the folder row, so the view joins each file
            // to its folder through folderid.
            assertEquals("Camera", images.getString(images.getColumnIndexOrThrow("folder_name")));
        }
        try (Cursor all = resolver.query(Uri.parse(BASE + "filesunderfolder/" + folderId),
                null, null, null, "name")) {
            assertEquals(2, all.getCount());
            all.moveToFirst();
            assertEquals("beach.jpg", all.getString(all.getColumnIndexOrThrow("name")));
        }
    }

    @Test
    public void unknownPathReadsNothingAndRefusesWrites() {
        // An unknown path yields null rather than an empty cursor. The insert must throw
        // UnsupportedOperationException; the AssertionError is reached only if it returns
        // normally.
        assertNull(resolver.query(Uri.parse(BASE + "albums"), null, null, null, null));
        try {
            resolver.insert(Uri.parse(BASE + "albums"), new ContentValues());
            throw new AssertionError("insert into an unknown path was accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
