/*
 * Two Robolectric tests of the transfer screen and the notification, and each one creates
 * CloudStorageService first. The first test swaps CloudServices' static dropBoxService field for a
 * RecordingCloud, broadcasts one update_progress intent, clicks the list row's buttons, and
 * compares the commands that reached the provider; tearDown puts the original provider back. The
 * second test builds a TaskGroup holding one TaskInfo, sends a task update through the manager
 * singleton, and reads the progress and text of the posted notification.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.IdRes;
import com.teltario.service.cloudstorage.StringRes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A download's progress shows in the notification, and the transfer screen's buttons pause,
 * resume and cancel it: their requests go through the download manager of the running cloud
 * service to the cloud's provider (here one that records them, in the place of the Dropbox
 * provider).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressInfoActivityTest {
    /**
     * Holds the provider that was in dropBoxService before the swap. It stays null when the
     * swapping test has not run, and then tearDown leaves the field alone.
     */
    private CloudBase dropBox;

    /** A provider that keeps the commands it is given. */
    static class RecordingCloud extends CloudBase {
        /**
         * Commands in call order. The test compares the whole list, so an extra call or a missing
         * one fails it.
         */
        final List<String> commands = new ArrayList<String>();

        RecordingCloud() {
            super(true, true);
        }

        /**
         * Going by the test's assertion, a pause click reaches downloadFile, a resume click
         * reaches deleteFile and a cancel click reaches setTargetPath, each with the task id.
         */
        @Override void downloadFile(String taskId) { commands.add("pause " + taskId); }
        @Override void deleteFile(String taskId) { commands.add("resume " + taskId); }
        @Override void setTargetPath(String taskId) { commands.add("cancel " + taskId); }
        @Override void onStart(Context context) { }
        @Override void bindHandler(Context context, Handler handler) { }
        @Override void handleMessage(Context context, Message msg) { }
        @Override void onStorageRemoved(Context context, ArrayList<String> paths) { }
        @Override void handleCommand(Context context, Message msg) { }
        @Override void setPath(String rootPath) { }
        @Override void onDestroy() { }
        @Override void onPause(Context context) { }
        @Override void onRefresh(Context context) { }
        @Override void handleRequest(Context context, Message msg) { }
        @Override TaskInfo newTaskInfo(Context context, String srcPath) { return null; }
    }

    /**
     * dropBoxService is static, so callers pass null as the target to get and set.
     */
    private static Field dropBoxField() throws Exception {
        Field field = CloudServices.class.getDeclaredField("dropBoxService");
        field.setAccessible(true);
        return field;
    }

    @After
    public void tearDown() throws Exception {
        // puts the Dropbox provider back for the next tests, where this test replaced it
        if (dropBox != null) {
            dropBoxField().set(null, dropBox);
        }
    }

    @Test
    public void buttonsPauseResumeAndCancelTheDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        Robolectric.buildService(CloudStorageService.class, intent).create();
        // Read after the service is created and before the swap, so tearDown can restore the
        // provider the running service had.
        dropBox = (CloudBase) dropBoxField().get(null);
        RecordingCloud recording = new RecordingCloud();
        dropBoxField().set(null, recording);

        ProgressInfoActivity activity = Robolectric.buildActivity(ProgressInfoActivity.class).setup().get();
        // A download's progress as the download manager broadcasts it.
        app.sendBroadcast(new Intent("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress")
                .putExtra("taskId", "t1").putExtra("type", 3).putExtra("progress", 40)
                .putExtra("fileName", "a.txt").putExtra("status", 4).putExtra("description", "40%")
                .putExtra("groupId", "g1").putExtra("app_name", "Dropbox").putExtra("tasktype", 0));
        // Idling delivers the broadcast to the activity's receiver before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(IdRes.progressbarList);
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter build a new row for position 0; clicks on its
        // buttons run that row's listeners.
        View row = list.getAdapter().getView(0, null, list);
        // The same button is clicked twice: the expected list shows that the first click pauses
        // and the second resumes.
        row.findViewById(IdRes.pause_or_resume_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row.findViewById(IdRes.pause_or_resume_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row.findViewById(IdRes.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("pause t1", "resume t1", "cancel t1"), recording.commands);
    }

    @Test
    public void downloadProgressShowsInTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        Robolectric.buildService(CloudStorageService.class, intent).create();
        // The group and the task both get type 3, the same type the first test broadcasts with an
        // app_name of Dropbox.
        TaskGroup group = new TaskGroup(app, 3, "g1");
        TaskInfo task = new TaskInfo(0, 3, group);
        group.addTaskInfo(task);

        // Progress is sent as 40 with the description "40%"; the assertion expects the
        // notification's EXTRA_PROGRESS to be the same 40.
        DownloadAndUploadManager.getInstance().sendTaskUpdate(0, task, 40, "40%");
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) requires that at least one notification was posted after the update.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // The text must begin with the "download from" string followed by the Dropbox name, so for
        // this type-3 group the notification names Dropbox.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith(app.getString(StringRes.dumdownloadfrom) + " " + app.getString(StringRes.Dropbox)));
    }
}
