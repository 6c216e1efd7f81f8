/*
 * Drives settings opened from the launcher's menu, then the about page with its version dialog,
 * what's new and tutorial, under Robolectric. It also queries the app's preference and search
 * content providers and hands broadcasts to its receivers. follow reads the next intent the
 * current activity started, checks which class it targets, builds and sets up that activity and
 * drains the main looper, so each screen is reached as a user would reach it. setUp resets
 * WorkManager through CheckFileWorkTest, so the unique work checked here starts with nothing
 * enqueued, and makes the sample files the launcher shows.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.dialog.WhatsNewDialogFragment;
import com.teltario.filemanager.utility.BootInfo;
import com.teltario.filemanager.work.CheckFileWorkTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings from the launcher's menu, the about page with what's new and the tutorial, the providers and receivers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private File storage;
    /**
     * The application context, shared by the preference, WorkManager, provider and receiver
     * checks.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Enqueued work would otherwise carry over between tests and break the "is empty" assert.
        CheckFileWorkTest.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as fragment transactions and posted UI
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails right away if the screen started is not the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    private static Preference preference(FileManagerSettingActivity settings, String key) {
        // The preference screen is a PreferenceFragmentCompat placed in android.R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    @Test
    public void settingsOpenedFromTheMenuAreStoredAndTakeEffect() throws Exception {
        Activity launcher = Launcher.launch(storage);
        ((Toolbar) launcher.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        FileManagerSettingActivity settings = follow(launcher, FileManagerSettingActivity.class);

        // The static flag starts false with hidden files off.
        assertFalse(FileListFragment.sShowHiddenFiles);
        preference(settings, FileManagerActivity.PREF_SHOW_HIDDEN_FILES).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(FileManagerActivity.PREF_SHOW_HIDDEN_FILES, false));
        // Clicking the preference both stores the boolean and updates the static flag at once.
        assertTrue(FileListFragment.sShowHiddenFiles);

        // the periodic check is scheduled once a notification is on
        WorkManager workManager = WorkManager.getInstance(app);
        assertTrue(workManager.getWorkInfosForUniqueWork("CheckFileWork").get().isEmpty());
        // Turning this notification on enqueues the unique work CheckFileWork; the loop below
        // polls for it in 10 ms steps, at most 500 times.
        preference(settings, "pref_recent_files_notification").performClick();
        List<WorkInfo> work = null;
        for (int i = 0; i < 500 && (work == null || work.isEmpty()); i++) {
            idle();
            Thread.sleep(10);
            work = workManager.getWorkInfosForUniqueWork("CheckFileWork").get();
        }
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // Finishing settings before relaunching makes the next check depend on stored state only.
        settings.finish();

        // the launcher started afresh reads the stored setting
        launcher = Launcher.launch(storage);
        // A newly launched activity reads the stored setting back into the static flag.
        assertTrue(FileListFragment.sShowHiddenFiles);
    }

    @Test
    public void aboutPageShowsVersionWhatsNewAndTheTutorial() throws Exception {
        Activity launcher = Launcher.launch(storage);
        ((Toolbar) launcher.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        FileManagerSettingActivity settings = follow(launcher, FileManagerSettingActivity.class);
        preference(settings, "pref_about").performClick();
        FileManagerAboutActivity about = follow(settings, FileManagerAboutActivity.class);
        ListView list = (ListView) about.findViewById(R.id.about_list);

        // Row 0 of the about list opens the version dialog, tagged AboutDialog.
        list.performItemClick(null, 0, 0);
        idle();
        DialogFragment version = (DialogFragment) about.getFragmentManager().findFragmentByTag("AboutDialog");
        assertTrue(((TextView) version.getDialog().findViewById(R.id.version)).getText().toString().startsWith("Version"));
        version.dismiss();

        // Row 1 opens what's new, whose first line is the string news_v41.
        list.performItemClick(null, 1, 1);
        idle();
        DialogFragment news = (DialogFragment) about.getFragmentManager().findFragmentByTag(WhatsNewDialogFragment.TAG);
        assertEquals(app.getString(R.string.news_v41),
                ((TextView) news.getDialog().findViewById(R.id.tv_news_1)).getText().toString());
        // The dialog's own button dismisses it, so no fragment keeps its tag afterwards.
        news.getDialog().findViewById(R.id.news_message_dialog_button).performClick();
        idle();
        assertNull(about.getFragmentManager().findFragmentByTag(WhatsNewDialogFragment.TAG));

        // Row 2 starts the tutorial activity.
        list.performItemClick(null, 2, 2);
        TutorialActivity tutorial = follow(about, TutorialActivity.class);
        TextView indicator = (TextView) tutorial.findViewById(R.id.tutorial_indicator);
        Button next = (Button) tutorial.findViewById(R.id.tutorial_next);
        // Three pages, counted from 1; two Next clicks reach the last page, where the button reads
        // Done.
        assertEquals("1 / 3", indicator.getText().toString());
        next.performClick();
        next.performClick();
        idle();
        assertEquals("3 / 3", indicator.getText().toString());
        assertEquals("Done", next.getText().toString());
        // On the last page, Next finishes the tutorial.
        next.performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void providersAnswerTheirQueries() throws Exception {
        Launcher.launch(storage);
        // An allowed key set to true, and a key outside the allowed list written as a String.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allow_fingerprint_to_unlock", true)
                .putString(FileManagerActivity.PREF_SHOW_HIDDEN_FILES, "secret").apply();
        Uri preferences = Uri.parse("content://com.teltario.filemanager.provider.PreferenceProvider");
        // The projection names the keys to read; the single row holds each value as a string, so
        // true reads as "true".
        Cursor cursor = app.getContentResolver().query(preferences, new String[]{"allow_fingerprint_to_unlock"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("true", cursor.getString(0));
        cursor.close();
        // keys outside the allowed list read as null and are not written
        cursor = app.getContentResolver().query(preferences, new String[]{FileManagerActivity.PREF_SHOW_HIDDEN_FILES}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertTrue(cursor.isNull(0));
        cursor.close();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("allow_face_to_unlock", true);
        values.put("pref_show_hidden_files", true);
        values.put("allow_fingerprint_to_unlock", "no");
        // Of three values, only allow_face_to_unlock is written: the key outside the list is
        // skipped, and the String "no" does not replace the boolean, which stays true.
        assertEquals(1, app.getContentResolver().update(preferences, values, null, null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("allow_face_to_unlock", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("allow_fingerprint_to_unlock", false));

        Uri search = Uri.parse("content://com.teltario.filemanager.provider.SearchProvider/settings/indexables_xml_res");
        // The indexables row has the XML resource of the settings screen in column 1 and the
        // activity class that shows it in column 2.
        cursor = app.getContentResolver().query(search, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(R.xml.setting_preferences, cursor.getInt(1));
        assertEquals(FileManagerSettingActivity.class.getName(), cursor.getString(2));
        cursor.close();
        cursor = app.getContentResolver().query(
                Uri.parse("content://com.teltario.filemanager.provider.SearchProvider/settings/non_indexables_key"), null, null, null, null);
        // The non-indexable keys come back as three rows.
        assertEquals(3, cursor.getCount());
        cursor.close();
    }

    /** As the system does with a broadcast: to each receiver that the manifest declares for it. */
    private void deliver(Intent intent) throws Exception {
        // Finds the receivers the manifest declares for this intent; the size assert fails if
        // there are none.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertTrue(receivers.size() > 0);
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        idle();
    }

    @Test
    public void receiversReactToTheirBroadcasts() throws Exception {
        Launcher.launch(storage);
        // The flag is cleared first, so the assert shows that this broadcast set it.
        FileManagerActivity.localeChanged = false;
        // The locale change goes through sendBroadcast, unlike the broadcasts below, which go
        // through deliver.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        assertTrue(FileManagerActivity.localeChanged);

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot completion stores a boot time under BootInfo.PREF_BOOT_TIME.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString(BootInfo.PREF_BOOT_TIME, null));

        // a ZIP theme is taken, another type is not
        deliver(new Intent("com.teltario.themeapp.THEME_CHANGE")
                .putExtra("com.teltario.themeapp.extra.THEME_TYPE", 1).putExtra("com.teltario.themeapp.extra.PACKAGE_NAME", "other.theme"));
        // A theme change with type 1 stores no theme.
        assertNull(theming.ThemePreferences.load(app));
        // Without a type extra, the change is stored as a ZIP theme with the package name it came
        // with.
        deliver(new Intent("com.teltario.themeapp.THEME_CHANGE")
                .putExtra("com.teltario.themeapp.extra.PACKAGE_NAME", "zip.theme"));
        assertEquals("zip.theme", theming.ThemePreferences.load(app).packageName);
        assertEquals(theming.ThemePreferences.TYPE_ZIP, theming.ThemePreferences.load(app).type);
    }
}
