package com.teltario.filemanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.service.TextExtractService;
import com.teltario.stub.ChatBotStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import u3.IntentUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the program on this machine, where Robolectric is its host: makes a few sample
 * folders and files in the emulated external storage (or takes the folder given as the first
 * argument, handed to Robolectric's class loader as the system property start.folder), mounts it as
 * the device's storage, launches the launcher activity through the
 * manifest's launcher intent, then prints the visible texts of the home page and of the storage's
 * file list and writes a PNG of each under target/.
 */
public class Launcher {

    public static void main(String[] args) {
        if (args.length > 0 && args[0].length() > 0) {
            System.setProperty("start.folder", args[0]);
        }
        run(Start.class);
    }

    /** Runs the Robolectric run class of the start or of an example, and exits with its outcome. */
    public static void run(Class<?> runClass) {
        Result result = new JUnitCore().run(runClass);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            String folder = System.getProperty("start.folder");
            File storage = folder != null ? new File(folder).getAbsoluteFile() : Environment.getExternalStorageDirectory();
            if (folder == null) {
                makeSampleFiles(storage);
            }
            Activity activity = launch(storage);
            show("Home page", activity, "target/start-home.png");
            GridView grid = (GridView) activity.findViewById(R.id.storage_grid);
            grid.getChildAt(0).performClick();
            waitForList(activity);
            show("File list of " + storage, activity, "target/start-filelist.png");
        }
    }

    /**
     * The services that the app binds through their intents, each created as the system would
     * create it for that binding: the cloud-storage service (while it is out of the build its
     * binding fails, as on a device without it), the text extract service of the AI summary and
     * the chat bot app's model service, which the stand-in plays as the other app.
     */
    static void bindServices(Application app) throws Exception {
        Intent cloud = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        try {
            bind(app, cloud, cloud.getComponent(), Class.forName(cloud.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            shadowOf(app).declareComponentUnbindable(cloud.getComponent());
        }
        Intent extract = new Intent(app, TextExtractService.class);
        bind(app, extract, extract.getComponent(), TextExtractService.class);
        bind(app, IntentUtils.createChatBotIntent(), new ComponentName(IntentUtils.CHAT_BOT_PACKAGE, ChatBotStandIn.class.getName()),
                ChatBotStandIn.class);
    }

    private static void bind(Application app, Intent intent, ComponentName component, Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    /** Sample content: three folders with files, a file at the top and a hidden file. */
    public static void makeSampleFiles(File storage) throws IOException {
        write(new File(storage, "Documents/notes.txt"), "Shopping list: milk, bread");
        write(new File(storage, "Documents/report.pdf"), "%PDF-1.4 sample");
        write(new File(storage, "Pictures/holiday.jpg"), "sample image bytes");
        write(new File(storage, "Music/song.mp3"), "sample audio bytes");
        write(new File(storage, "readme.txt"), "Sample files made by the launcher");
        write(new File(storage, ".hidden"), "hidden");
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * What the device and its user give the app: the storage permission and the storage, mounted
     * as the primary volume and as the external storage directory, and the services it binds.
     * Then the launcher intent of the manifest starts the activity.
     */
    public static Activity launch(File storage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        StorageManager storageManager = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("primary", storage, "Internal storage",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        ((FileManagerApplication) app).updateStorageVolumes();
        bindServices(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the file list's loader has posted its result. */
    public static void waitForList(Activity activity) throws InterruptedException {
        com.teltario.filemanager.activity.FileListFragment list = (com.teltario.filemanager.activity.FileListFragment)
                activity.getFragmentManager().findFragmentById(R.id.filelist);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!list.isLoading()) {
                break;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String title, Activity activity, String png) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + title);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("(picture: " + png + ")");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
