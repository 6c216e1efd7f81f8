/*
 * Sets up the DownloadUploadCache singleton and checks that a lookup misses. It then saves a
 * downloaded file under a task id, waits for the copy named after that task to fill in cacheDir,
 * and looks the file up again. A lookup finds the copy only when the URL, version string and
 * number all match.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A downloaded file is kept in the transfer cache and serves the next download of the same version. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUploadCacheTest {

    @Test
    public void downloadedFileServesTheSameVersionOnlyFromItsCopy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadUploadCache cache = DownloadUploadCache.getInstance();
        cache.init(context);
        File downloaded = new File(context.getFilesDir(), "report.txt");
        byte[] content = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
        Files.write(downloaded.toPath(), content);
        String url = "https://cloud.example/files/report.txt";

        // Before any save, the lookup returns a CacheData whose cachePath is null.
        assertNull(cache.getCacheFilePath(url, "2024-05-01", 3).cachePath);
        cache.saveFileToCache(downloaded.getPath(), "task-1", url, content.length, "2024-05-01", 3, "report.txt");
        // the cache's thread writes the row, then copies the file under the task's name
        File copy = new File(cache.cacheDir, "task-1");
        // This polls at most 1000 times at 10 ms until the copy reaches 17 bytes, the length of
        // "quarterly numbers".
        for (int i = 0; i < 1000 && copy.length() < content.length; i++) {
            Thread.sleep(10);
        }
        CacheData hit = cache.getCacheFilePath(url, "2024-05-01", 3);

        // The hit points at the copy, not the original download, and the copy holds the same
        // bytes.
        assertNotEquals(downloaded.getPath(), hit.cachePath);
        assertArrayEquals(content, Files.readAllBytes(new File(hit.cachePath).toPath()));
        // Changing only the version string, or only the number from 3 to 2, gives a miss.
        assertNull(cache.getCacheFilePath(url, "2024-06-01", 3).cachePath);
        assertNull(cache.getCacheFilePath(url, "2024-05-01", 2).cachePath);
        // Closes the cache's database after the last lookup.
        cache.closeDb();
    }
}
