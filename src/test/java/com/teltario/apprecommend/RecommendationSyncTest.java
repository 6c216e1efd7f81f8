/*
 * Exercises the recommendation sync end to end under Robolectric against a local recommendation
 * server whose image files live in a temporary folder. Each test adds apps and images to the
 * server, runs the sync service until it stops itself, then reads the content provider's tables
 * and files back by URI through column and read. Services that a step starts are taken from the
 * application's shadow and run in turn, and background work is awaited by polling with waitFor,
 * often while idling the main looper.
 */
package com.teltario.apprecommend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.apprecommend.service.ImpressionNotifyService;
import com.teltario.apprecommend.ui.RecommendationListActivity;
import com.teltario.apprecommend.service.PartitionSyncService;
import com.teltario.stub.RecommendationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Syncs of the recommended apps from the recommendation server, and the downloads of their images. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationSyncTest {
    /**
     * Authority of the content provider that column and read query; table paths such as app_info
     * or icon_image/<package> are appended to it.
     */
    static final Uri BASE = Uri.parse("content://com.teltario.filemanager.recommendation");
    @Rule public TemporaryFolder cdn = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    RecommendationServer server;

    @Before
    public void start() throws Exception {
        // A new server per test, so apps and settings from one test never reach another; its url
        // goes into the recommend.server property, which stop clears.
        server = new RecommendationServer(cdn.getRoot());
        System.setProperty("recommend.server", server.url());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("recommend.server");
    }

    /**
     * Polls every 50 ms for at most 300 rounds, about 15 seconds, then asserts once more, so a
     * condition that never holds fails the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * One column of the matching rows in _id order, each read as a string, so numeric columns come
     * back as text such as "1".
     */
    List<String> column(String path, String column, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.withAppendedPath(BASE, path), new String[] { column }, selection, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** Runs a started service with its intent, as the system would. */
    static Service run(Intent intent) throws Exception {
        // The service class is taken from the intent's component, so any started-service intent
        // can be run; the cast is unchecked because forName yields a plain Class.
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Runs an intent service until its own thread has handled the intent and stopped the service. */
    static void runToEnd(Intent intent) throws Exception {
        Service service = run(intent);
        // An intent service handles its intent on its own worker thread, so the test waits until
        // the service stops itself rather than checking right after startCommand.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Syncs the source: the results stored, then the download services started. */
    void sync(int appsSource) throws Exception {
        runToEnd(PartitionSyncService.createSyncIntent(app, appsSource, 5000));
    }

    /**
     * Bytes come from the name's hash plus the index, so images with different names differ in
     * content and a byte-for-byte comparison shows the right file arrived.
     */
    byte[] image(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (name.hashCode() + i);
        }
        Files.write(cdn.getRoot().toPath().resolve(name), data);
        return data;
    }

    /**
     * A file the provider lacks throws FileNotFoundException, which the first test expects.
     */
    byte[] read(String path) throws Exception {
        try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(BASE, path))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void curatedSyncFillsTheProviderAndTheImagesDownload() throws Exception {
        server.addApp("curated", "com.example.chess", "Chess", "GAME_BOARD", 2, "large");
        server.addApp("curated", "com.example.notes", "Notes", "PRODUCTIVITY", 0);
        byte[] icon = image("com.example.chess.png", 300);
        byte[] shot = image("com.example.chess-1.jpg", 5000);
        byte[] banner = image("com.example.chess-large.jpg", 2000);
        image("com.example.chess-0.jpg", 10);

        sync(1);
        assertEquals(List.of("com.example.chess", "com.example.notes"), column("app_info", "packageName", "adSource=1"));
        assertEquals(List.of("Chess"), column("app_info/com.example.chess", "appTitle", null));
        assertEquals(List.of("1"), column("sync_result_preference/1", "syncResult", null));
        assertEquals(List.of("0", "1"), column("app_screenshot/com.example.chess", "screenshotIndex", null));

        // the sync asks the three download services to fetch what the tables lack
        List<String> started = new ArrayList<>();
        // Drains the started services in the order the sync started them, running each one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
            started.add(next.getComponent().getShortClassName());
            run(next);
        }
        assertEquals(List.of("com.teltario.apprecommend.service.IconDownloadService",
                "com.teltario.apprecommend.service.ScreenshotDownloadService",
                "com.teltario.apprecommend.service.BannerDownloadService"), started);
        // Downloads finish off the test thread, so the test waits for the banner's status to read
        // 3 before checking the other tables and files.
        waitFor(() -> column("app_banner", "bannerFetchStatus", null).equals(List.of("3")));
        // In _id order: 3 for chess, whose icon file exists, and 2 for notes, whose file was never
        // written.
        assertEquals(List.of("3", "2"), column("app_icon", "iconFetchStatus", null)); // notes has no icon file
        assertArrayEquals(icon, read("icon_image/com.example.chess"));
        assertArrayEquals(shot, read("screenshot_image/com.example.chess/1"));
        assertArrayEquals(banner, read("banner_image/com.example.chess/large"));
        try {
            read("icon_image/com.example.notes");
            fail("an icon that didn't download can't be read");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void machineLearningSyncLeavesOutTheDevicesApps() throws Exception {
        server.setConfig("sync_mode", "machineLearning");
        server.addApp("popular", "com.example.chess", "Chess", "GAME_BOARD", 0);
        server.addApp("popular", "com.example.notes", "Notes", "PRODUCTIVITY", 0);
        ContentValues installed = new ContentValues();
        installed.put("appStatus", 1);
        // Chess is marked as a device app with appStatus 1, so the sync has an installed app to
        // leave out.
        resolver.insert(Uri.withAppendedPath(BASE, "device_app/com.example.chess"), installed);

        sync(2);
        assertEquals(List.of("com.example.notes"), column("app_info", "packageName", "adSource=2"));
        assertEquals(List.of("machineLearning"), column("preference/sync_mode", "value", null));
    }

    void broadcast(String action, String packageName) throws Exception {
        // Clearing first makes the next started service the one this receiver starts, not one left
        // from the sync.
        shadowOf(app).clearStartedServices();
        // Robolectric registers no manifest receiver for broadcasts with data: the receivers that
        // the package manager resolves from the manifest get the broadcast, as the system would do.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        String receiver = "com.teltario.apprecommend.service.DeviceAppChangedReceiver";
        // Only the receiver the manifest declares for this action and package data is built,
        // through its no-argument constructor, and given the broadcast.
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (info.activityInfo.name.equals(receiver)) {
                ((android.content.BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            }
        }
        // If the receiver started no service, the null intent fails inside run.
        runToEnd(shadowOf(app).getNextStartedService());
    }

    @Test
    public void installedAndRemovedPackagesUpdateDeviceAppsAndLeaveTheRecommendations() throws Exception {
        server.addApp("curated", "com.example.chess", "Chess", "GAME_BOARD", 0);
        server.addApp("curated", "com.example.notes", "Notes", "PRODUCTIVITY", 0);
        sync(1);
        // Chess is installed with version 2.1, the version device_app must show after the
        // broadcast.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.chess";
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess");
        assertEquals(List.of("2.1"), column("device_app/com.example.chess", "versionName", null));
        // the first change fills the table with the device's apps
        assertEquals(List.of("1"), column("device_app/" + app.getPackageName(), "appStatus", null));
        // The general filter leaves out the installed chess, while the removed-apps filter still
        // lists it.
        assertEquals(List.of("com.example.notes"), column("recommendAppGeneralFilter", "packageName", null));
        assertEquals(List.of("com.example.chess", "com.example.notes"), column("recommendAppRemovedFilter", "packageName", null));

        shadowOf(app.getPackageManager()).removePackage("com.example.chess");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.chess");
        // After removal the chess row stays, with appStatus -2.
        assertEquals(List.of("-2"), column("device_app/com.example.chess", "appStatus", null));
        // a recently removed app is not recommended again
        assertEquals(List.of("com.example.notes"), column("recommendAppGeneralFilter", "packageName", null));
        assertEquals(List.of("com.example.notes"), column("recommendAppRemovedFilter", "packageName", null));
    }

    @Test
    public void anImpressionIsRecordedOnceAndSent() throws Exception {
        server.addApp("curated", "com.example.chess", "Chess", "GAME_BOARD", 0);
        sync(1);
        shadowOf(app).clearStartedServices();
        // Two requests for the same app, with 1 and then 0 as the last argument, handled by one
        // service instance started with ids 1 and 2 as for back-to-back starts.
        ImpressionNotifyService.notifyImpression(app, "com.example.chess", 1);
        ImpressionNotifyService.notifyImpression(app, "com.example.chess", 0);
        org.robolectric.android.controller.ServiceController<ImpressionNotifyService> service =
                Robolectric.buildService(ImpressionNotifyService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // Sending happens off the test thread; once the server has seen an impression, exactly one
        // path, com.example.chess/1, must have arrived.
        waitFor(() -> !server.impressions().isEmpty());
        assertEquals(List.of("com.example.chess/1"), server.impressions());
        assertEquals(List.of(server.url() + "/impression/com.example.chess/1"),
                column("tracking_record/com.example.chess", "trackingUrl", "launchType=0"));
    }

    @Test
    public void theListScreenShowsTheAppsAndOpensTheChosenOnesPage() throws Exception {
        server.addApp("curated", "com.example.chess", "Chess", "GAME_BOARD", 0);
        server.addApp("curated", "com.example.notes", "Notes", "PRODUCTIVITY", 0);
        server.addApp("curated", "com.example.cards", "Cards", "GAME_CARD", 0);
        sync(1);
        // The categories leave out notes, a productivity app, so two rows are expected; the banner
        // type is recorded on the click.
        Intent intent = new Intent(app, RecommendationListActivity.class)
                .putExtra("recLoaderBuilder_categories", new String[] { "GAME_BOARD", "GAME_CARD" })
                .putExtra("app_banner_type", "large");
        RecommendationListActivity activity = Robolectric.buildActivity(RecommendationListActivity.class, intent).setup().get();
        ListView list = activity.getListView();
        // Each poll idles the main looper so posted work can fill the adapter before its rows are
        // counted.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return list.getAdapter().getCount() == 2;
        });
        // Under Robolectric the list lays out no child views until populateItems, and getChildAt
        // needs them.
        shadowOf(list).populateItems();
        assertEquals("Chess", ((TextView) list.getChildAt(0).findViewById(com.teltario.filemanager.R.id.app_name)).getText().toString());
        assertEquals("Cards", ((TextView) list.getChildAt(1).findViewById(com.teltario.filemanager.R.id.app_name)).getText().toString());

        // Clicking the second row, cards, opens its market page and writes a tracking row with
        // launchType 1 and the large banner type.
        shadowOf(list).performItemClick(1);
        assertEquals(Uri.parse("market://details?id=com.example.cards"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(List.of("large"), column("tracking_record/com.example.cards", "bannerType", "launchType=1"));
    }

    Intent nextScheduledRun() throws InterruptedException {
        // A one-element array lets the lambda keep the first intent it finds, as a lambda captures
        // only effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return next[0] != null || (next[0] = shadowOf(app).getNextStartedService()) != null;
        });
        return next[0];
    }

    @Test
    public void scheduledTasksRecordTheCuratedSyncAndReloadTheConfiguration() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        server.setConfig("sync_interval_in_hours_curated", 1);
        // The initialise action goes straight to the schedule service, with a package of that name
        // installed and a curated interval of 1 hour on the server.
        run(new Intent("com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE")
                .setClassName(app, "com.teltario.apprecommend.service.CDNScheduleSyncService"));

        Intent curated = nextScheduledRun();
        assertEquals("curated", curated.getStringExtra("tag"));
        run(curated);
        waitFor(() -> !column("sync_result_preference/curated", "lastSyncTime", null).isEmpty());

        // the configuration task runs after 24 hours, loads the server's settings and schedules the
        // next curated sync an interval (1 hour) after the last one
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofHours(24));
        Intent gtm = shadowOf(app).getNextStartedService();
        assertEquals("gtm", gtm.getStringExtra("tag"));
        run(gtm);
        // Waits until the next task on the main looper is due within 26 hours of looper time,
        // about 2 hours after now.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(java.time.Duration.ofHours(26)) < 0);
        // Idling 50 and then 10 more minutes brackets the 1-hour interval: no service starts in
        // the first 50 minutes, and the curated task starts by the hour.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(50));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(10));
        assertEquals("curated", nextScheduledRun().getStringExtra("tag"));
        assertEquals(List.of("1"), column("preference/sync_interval_in_hours_curated", "value", null));
    }
}
