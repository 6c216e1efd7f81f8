/*
 * Tests the periodic file check. setUp gives each test a fresh WorkManager and a started app;
 * sparse builds large files quickly with chosen ages; notifications sets the two preferences that
 * switch the notices. runCheck runs the worker once through WorkManager and returns the first
 * notification it posted, clearing all notifications so each call sees only its own. scheduled
 * polls the unique work named CheckFileWork that the start enqueues or cancels. The tests cover
 * scheduling at launch and the thresholds on file count, recent size and time since the last
 * notice.
 */
package com.teltario.filemanager.work;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.activity.StorageAnalyzerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import util.RetentionSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The periodic file check: scheduled from the start, and when it notifies. */
@RunWith(RobolectricTestRunner.class)
public class CheckFileWorkTest {
    /**
     * One MiB in bytes, so 120 * MB is 125,829,120.
     */
    private static final long MB = 1024L * 1024L;
    private Application app;
    private File storage;

    /** WorkManager is a process-wide singleton: each test's application gets its own. */
    public static void resetWorkManager() throws Exception {
        // Clearing the delegate and, by reflection, the static default instance makes the next
        // WorkManager.getInstance build a new instance for the current application, instead of
        // reusing one tied to an earlier test's.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        java.lang.reflect.Field instance = androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Done before anything asks for WorkManager, so setUp's own launch already uses the fresh
        // instance.
        resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
        // The app is started once and its activity finished before a test creates its own files.
        Launcher.launch(storage).finish();
    }

    private void sparse(String name, long length, long daysAgo) throws Exception {
        File file = new File(storage, name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file that length without writing its bytes, so files of 120 MB
            // cost little time.
            out.setLength(length);
        }
        // daysAgo is a long, so the product is computed as a long; 10 days is 864,000,000 ms.
        file.setLastModified(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L);
    }

    private void notifications(boolean large, boolean recent) {
        // apply updates the in-memory preferences at once, so the next check sees the new values
        // even before they reach disk.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_large_files_notification", large)
                .putBoolean("pref_recent_files_notification", recent).apply();
    }

    /** Has WorkManager run the check once, now, and returns what it posted. */
    private Notification runCheck() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(CheckFileWork.class);
        WorkManager workManager = WorkManager.getInstance(app);
        // get() waits only until the request is enqueued, not until it has run.
        workManager.enqueue(request).getResult().get();
        // Polls up to 500 times, running the main looper and sleeping 10 ms each time, until the
        // work reaches a finished state.
        for (int i = 0; i < 500 && !workManager.getWorkInfoById(request.getId()).get().getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Failed or cancelled work also counts as finished, so this assertion makes sure the run
        // succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.getId()).get().getState());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Cancelling everything after reading keeps this run's notification from showing up in the
        // next call.
        manager.cancelAll();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** The check's work once the start's scheduling, on WorkManager's threads, has left it finished or not. */
    private List<WorkInfo> scheduled(boolean finished) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CheckFileWork").get();
        // Loops until the unique work exists and its first entry's finished state matches the
        // wanted one, because the start schedules or cancels the work on WorkManager's threads.
        for (int i = 0; i < 500 && (work.isEmpty() || work.get(0).getState().isFinished() != finished); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CheckFileWork").get();
        }
        return work;
    }

    @Test
    public void startSchedulesTheCheckWhichNotifiesOfLargeFilesAndOpensTheAnalyzer() throws Exception {
        // Only the large-file notice is switched on.
        notifications(true, false);
        for (int i = 0; i < 5; i++) {
            // Five files of 120 MB, ten days old; the thresholds test shows that four are too few.
            sparse("Movies/film" + i + ".mkv", 120 * MB, 10);
        }
        Launcher.launch(storage);
        List<WorkInfo> work = scheduled(false);
        // One unique entry, enqueued and not yet run.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        Notification notification = runCheck();
        // The notice counts all five files.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("5 new large files"));
        assertEquals(StorageAnalyzerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Turned off, the start cancels it.
        notifications(false, false);
        // With both notices off, the next start cancels the unique work, which then reads as
        // finished.
        Launcher.launch(storage);
        assertTrue(scheduled(true).get(0).getState().isFinished());
    }

    @Test
    public void thresholds() throws Exception {
        // Both notices on, so the test can reach each threshold separately.
        notifications(true, true);
        for (int i = 0; i < 4; i++) {
            // Four 120 MB files aged ten days, one short of the count the first test notifies for.
            sparse("Movies/film" + i + ".mkv", 120 * MB, 10);
        }
        // Four large files are too few, and old files are not recent.
        assertEquals(null, runCheck());
        // 90 MB of recent files are not over 200 MB; 219 MB are.
        sparse("Download/new.zip", 90 * MB, 0);
        // 90 MB of recent files alone stays under the limit.
        assertEquals(null, runCheck());
        // Together with the next file, recent files total 90 + 99 + 30 = 219 MB, which the text
        // shows as 219.0 MB.
        sparse("Download/new2.zip", 99 * MB, 0);
        sparse("Download/new3.zip", 30 * MB, 0);
        String recentText = runCheck().extras.getString(Notification.EXTRA_TEXT);
        assertTrue(recentText, recentText.startsWith("Recent files take 219.0 MB"));
        // Notified now: no further notice for two days.
        sparse("Movies/film4.mkv", 120 * MB, 0);
        // film4 makes a fifth large file, yet the notice posted just before holds it back.
        assertEquals(null, runCheck());
        // Sets the last notice time in seconds to two days ago, now / 1000 minus 172,800, after
        // which the waiting large files are notified again.
        RetentionSettings.getInstance().setLastNotifyTime(app, System.currentTimeMillis() / 1000 - 2 * 24 * 3600);
        assertFalse(runCheck() == null);
    }
}
