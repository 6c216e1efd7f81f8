package com.teltario.filemanager.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;
import com.teltario.service.AccountAuthenticator.helper.Authenticators;
import com.teltario.service.asuscloud.ASUSAccountLoginActivityTest;
import com.teltario.service.asuscloud.client.AaeLoginClient;
import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HomeCloudManager;
import com.teltario.service.cloudstorage.client.RemoteRequestHandler;
import com.teltario.stub.HomeCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A home cloud in the file manager, signed in through the vendor account's sign-in page: its
 * drawer entry lists the account's devices (request 21), a device opens and its folders list, and
 * pastes to, from and within a folder of the device go through the service against the local
 * device server; the list shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCloudPasteTest extends CloudHarness {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HomeCloudServer server;
    private File device;

    @Before
    public void setUp() throws Exception {
        device = folder.getRoot();
        server = Authenticators.serve(new HomeCloudServer(device, "cus1", "ticket1", "box1", "Living room", "code1"),
                "account.server", "mia@example.com", "Secret1");
        System.setProperty("homecloud.server", server.url());
        System.setProperty("homecloud.lan.broadcast", "127.0.0.1");
        resetHandler();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Files.write(new File(device, "a.txt").toPath(), "hello".getBytes());
        new File(device, "Photos").mkdir();
        // the vendor account, signed in on its sign-in page
        shadowOf(AccountManager.get(app)).addAuthenticator("com.teltario.account.asusservice");
        ASUSAccountLoginActivityTest.signIn("mia@example.com", "Secret1");
    }

    @After
    public void tearDown() throws Exception {
        // the session (HomeCloudManager's, one per process) ends as the handler's exit (23) ends it
        CloudClient session = HomeCloudManager.getInstance().getUserContext();
        if (session != null) {
            session.shutdown();
            HomeCloudManager.getInstance().setUserContext(null);
        }
        Authenticators.stop(server, "account.server");
        resetHandler();
    }

    /** The home cloud's handler is one per process and keeps the first reply handler it is given. */
    private static void resetHandler() throws Exception {
        clearStatics(RemoteRequestHandler.class, "instance");
    }

    /** The account's second drawer entry (the web storage shares its account) lists the devices. */
    private void openDeviceList() throws Exception {
        if (activity == null) {
            storage = Environment.getExternalStorageDirectory();
            activity = Launcher.launch(storage);
            list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        }
        Menu menu = ((NavigationView) activity.findViewById(R.id.storage_drawer)).getMenu();
        for (int i = menu.size() - 1; i >= 0; i--) {
            if ("mia@example.com".contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                break;
            }
        }
        waitFor(() -> !list.isLoading());
    }

    /** The device opens at its top folders, and MySyncFolder opens. */
    private void openDevice() throws Exception {
        openDeviceList();
        assertEquals(Arrays.asList("Living room/"), names());
        click("Living room/");
        assertEquals(Arrays.asList("FamilyFolder/", "MySyncFolder/"), names());
        // both show the sync folder's time on the device's disk, which the client asks through entry info
        assertEquals(device.lastModified() / 60000, minuteOf("FamilyFolder/"));
        assertEquals(device.lastModified() / 60000, minuteOf("MySyncFolder/"));
        click("MySyncFolder/");
    }

    /** A listed row's modified time, in whole minutes. */
    private long minuteOf(String name) {
        return ((VFile) list.getListAdapter().getItem(names().indexOf(name))).lastModified() / 60000;
    }

    @Test
    public void listsTheDeviceDownloadsAndUploads() throws Exception {
        openDevice();
        assertEquals(Arrays.asList("Photos/", "a.txt"), names());
        // each row carries its modified time on the device's disk, to the minute
        for (String name : new String[] {"a.txt", "Photos/"}) {
            assertEquals(name, new File(device, name).lastModified() / 60000, minuteOf(name));
        }
        act(R.id.copy_to_action, "a.txt");
        File local = new File(storage, "Download");
        local.mkdirs();
        open(local);
        paste();
        assertEquals("hello", new String(Files.readAllBytes(new File(local, "a.txt").toPath())));
        assertEquals(Arrays.asList("a.txt"), names());

        Files.write(new File(local, "b.txt").toPath(), "local".getBytes());
        open(local);
        act(R.id.copy_to_action, "b.txt");
        openDevice();
        click("Photos/");
        paste();
        assertEquals("local", new String(Files.readAllBytes(new File(device, "Photos/b.txt").toPath())));
        assertEquals(Arrays.asList("b.txt"), names());
    }

    @Test
    public void copiesAndMovesOnTheDevice() throws Exception {
        openDevice();
        new File(device, "Docs").mkdir();
        Files.write(new File(device, "Docs/c.txt").toPath(), "c".getBytes());
        act(R.id.copy_to_action, "a.txt");
        click("Photos/");
        paste();
        assertEquals(Arrays.asList("a.txt"), names());
        assertTrue(new File(device, "a.txt").exists() && new File(device, "Photos/a.txt").exists());

        openDevice();
        click("Docs/");
        act(R.id.move_to_action, "c.txt");
        openDevice();
        click("Photos/");
        paste();
        assertEquals(Arrays.asList("a.txt", "c.txt"), names());
        assertFalse(new File(device, "Docs/c.txt").exists());
    }

    /** A file of a sub folder, and two files of another, arrive with their bytes. */
    @Test
    public void downloadsFromSubFolders() throws Exception {
        Files.write(new File(device, "Photos/p.txt").toPath(), "p".getBytes());
        new File(device, "Docs").mkdir();
        Files.write(new File(device, "Docs/c.txt").toPath(), "c".getBytes());
        Files.write(new File(device, "Docs/d.txt").toPath(), "d".getBytes());
        openDevice();
        click("Photos/");
        download("p.txt");
        openDevice();
        click("Docs/");
        download("c.txt", "d.txt");
        assertEquals(Arrays.asList("c.txt", "d.txt", "p.txt"), names());
        for (String name : new String[] {"c", "d", "p"}) {
            assertEquals(name, new String(Files.readAllBytes(new File(storage, "Download/" + name + ".txt").toPath())));
        }
    }

    @Test
    public void aRefusedDeviceListEndsTheLoading() throws Exception {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = manager.getAccountsByType("com.teltario.account.asusservice")[0];
        String aae = "com.teltario.asusservice.aae";
        manager.setAuthToken(account, aae, manager.peekAuthToken(account, aae).replace(AaeLoginClient.getDeviceTicket(), "stale"));
        openDeviceList();
        assertEquals(Arrays.asList(), names());
    }
}
