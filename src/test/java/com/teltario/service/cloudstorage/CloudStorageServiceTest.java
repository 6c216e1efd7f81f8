/*
 * Runs the file manager against a local Dropbox API server that serves a temporary folder. A
 * Dropbox account with a JSON token goes into the account manager, the launched file manager shows
 * it in the storage drawer, and choosing it lists the folder through the cloud-storage service. A
 * second test binds the service directly, sends it a bare message code and waits for the dialog
 * that the data provider shows. DropBoxService keeps a static instance, so it is cleared before
 * and after each test to keep one test's handler out of the next.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListAdapter;

import com.google.android.material.navigation.NavigationView;
import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.utility.VFile;
import com.teltario.service.cloudstorage.dropbox.DropBoxService;
import com.teltario.stub.DropboxApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file manager binds the cloud-storage service through its intent; the Dropbox account in the
 * storage drawer opens the account's top folder, which the service lists from the Dropbox API
 * server, and the reply fills the file list.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DropboxApiServer server;

    @Before
    public void setUp() throws Exception {
        // The server serves the temporary folder and is given the token and secret that the
        // account's stored token carries below.
        server = new DropboxApiServer(folder.getRoot(), "tok", "sec");
        // The system property points the Dropbox code at this local server's URL.
        System.setProperty("dropbox.api.server", server.url());
        resetDropBoxHandler();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetDropBoxHandler();
    }

    /** The Dropbox handler is one per process and keeps the first reply handler it is given. */
    private static void resetDropBoxHandler() throws Exception {
        // Sets the private static instance field to null by reflection, so the next use creates a
        // fresh handler.
        Field instance = DropBoxService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void fileManagerListsADropboxFolderThroughTheService() throws Exception {
        Files.write(new File(folder.getRoot(), "a.txt").toPath(), "hello".getBytes());
        new File(folder.getRoot(), "Photos").mkdir();
        Files.write(new File(folder.getRoot(), "Photos/beach.jpg").toPath(), "jpg".getBytes());
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("user", "com.dropbox.android.account");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The stored token is JSON holding the same key and secret the server was started with.
        AccountManager.get(app).setAuthToken(account, "",
                "{\"ASUS_DROPBOX_TOKEN_KEY\":\"tok\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"sec\"}");

        Activity activity = Launcher.launch(Environment.getExternalStorageDirectory());
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.storage_drawer);
        Menu menu = drawer.getMenu();
        // Stays -1 unless a drawer item is titled with the account name; if several match, the
        // last one wins.
        int cloud = -1;
        for (int i = 0; i < menu.size(); i++) {
            if ("user".contentEquals(menu.getItem(i).getTitle())) {
                cloud = menu.getItem(i).getItemId();
            }
        }
        assertTrue(cloud >= 0);

        // Choosing the account's drawer item starts the listing of its top folder through the
        // service.
        menu.performIdentifierAction(cloud, 0);
        FileListFragment list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        // Expects the folder, marked with a trailing slash by names, and then the file.
        assertEquals(Arrays.asList("Photos/", "a.txt"), names(list));

        // A cloud folder of the list opens in it the same way.
        list.getVisibleAbsListView().performItemClick(null, 0, 0);
        // Position 0 is the Photos folder, so the list now holds only its one file.
        assertEquals(Arrays.asList("beach.jpg"), names(list));
    }

    /** The names in the file list once the service's reply has filled it, folders with a '/'. */
    private static List<String> names(FileListFragment list) throws InterruptedException {
        // Polls up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds, while the list
        // is loading or still empty; after that it reads whatever the adapter holds.
        for (int i = 0; i < 1000 && (list.isLoading() || list.getListAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ListAdapter adapter = list.getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            VFile file = (VFile) adapter.getItem(i);
            // A directory gets a '/' appended, so Photos reads as "Photos/".
            names.add(file.getName() + (file.isDirectory() ? "/" : ""));
        }
        return names;
    }

    @Test
    public void dataProviderRequestReachesTheDataProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        CloudStorageService service = Robolectric.buildService(CloudStorageService.class, intent).create().get();
        // The binder is wrapped in a Messenger, so the service takes requests as Message codes;
        // this one carries only the code 11001.
        new Messenger(service.onBind(intent)).send(Message.obtain(null, 11001));
        // Waits up to 3000 rounds of 10 ms for any dialog to appear.
        for (int i = 0; i < 3000 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The request reached the data provider's handler, which ran the self-test and showed it.
        String results = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The dialog text is also the assertion message, so a failure shows the full self-test
        // output.
        assertTrue(results, results.contains("Successed: clearAllData"));
    }
}
