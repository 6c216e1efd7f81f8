package com.teltario.filemanager.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.google.android.material.navigation.NavigationView;
import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;
import com.teltario.service.cloudstorage.TaskScheduler;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the cloud tests of the file manager start from, once a test has added its cloud account
 * and pointed the cloud at its local server: the launcher, the cloud opened from the storage
 * drawer, and the file list that the cloud-storage service's replies fill.
 */
abstract class CloudHarness {

    File storage;
    Activity activity;
    FileListFragment list;
    /** The drawer entry last opened. */
    String account;
    private int freeSlots;

    @Before
    public void countFreeSlots() throws Exception {
        freeSlots = freeSlots();
    }

    /**
     * The cloud service's tasks give their slots back on the main looper, which the end of a test
     * clears: the slots that the test took come back before the next test's requests need them.
     */
    @After
    public void awaitServiceTasks() throws Exception {
        waitFor(() -> freeSlots() >= freeSlots);
    }

    private static int freeSlots() throws Exception {
        int free = 0;
        for (String tier : new String[] {"primary", "secondary", "tertiary"}) {
            Field slots = TaskScheduler.class.getDeclaredField(tier + "AvailableSlots");
            slots.setAccessible(true);
            free += slots.getInt(null);
        }
        return free;
    }

    /** The cloud's account on the device, with the token its sign-in leaves under tokenType. */
    static void addAccount(String name, String type, String tokenType, String token) {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, type);
        shadowOf(manager).addAuthenticator(type);
        shadowOf(manager).addAccount(account);
        manager.setAuthToken(account, tokenType, token);
    }

    /** A cloud handler is one per process and keeps the first reply handler it is given: its statics are cleared. */
    static void clearStatics(Class<?> handler, String... fields) throws Exception {
        for (String name : fields) {
            Field field = handler.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Launches the file manager once, and opens the drawer's entry titled account. */
    void openCloud(String account) throws Exception {
        this.account = account;
        if (activity == null) {
            storage = Environment.getExternalStorageDirectory();
            activity = Launcher.launch(storage);
            list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
        }
        Menu menu = ((NavigationView) activity.findViewById(R.id.storage_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (account.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                waitFor(() -> !list.isLoading());
                return;
            }
        }
        throw new AssertionError("no drawer entry " + account);
    }

    /** The names in the file list, folders with a '/'. */
    List<String> names() {
        ListAdapter adapter = list.getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            VFile file = (VFile) adapter.getItem(i);
            names.add(file.getName() + (file.isDirectory() ? "/" : ""));
        }
        return names;
    }

    /** Clicks the named row (a folder opens) and waits for the list. */
    void click(String name) throws Exception {
        int position = names().indexOf(name);
        list.getVisibleAbsListView().performItemClick(null, position, position);
        waitFor(() -> !list.isLoading());
    }

    /** Opens a local folder in the list. */
    void open(File folder) throws Exception {
        list.startScanFile(new VFile(folder), 1);
        Launcher.waitForList(activity);
    }

    /** Checks the named rows, then runs the edit mode's action id (copy to, move to...). */
    void act(int id, String... names) {
        AbsListView view = list.getVisibleAbsListView();
        for (String name : names) {
            int position = names().indexOf(name);
            view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        }
        idle();
        list.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Pastes the collected files into the folder shown and waits for the paste's end. */
    void paste() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        idle();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("RemoteFilePasteDialogFramgment") == null
                && !list.isLoading());
    }

    /**
     * From the cloud's top folder (Photos/ and a.txt "hello" in the server's folder cloud): a.txt
     * copied into a local folder and a local b.txt into the cloud's Photos arrive, and the list
     * shows each.
     */
    void downloadAndUpload(File cloud) throws Exception {
        assertEquals(Arrays.asList("Photos/", "a.txt"), names());
        download("a.txt");
        File local = new File(storage, "Download");
        assertEquals("hello", new String(Files.readAllBytes(new File(local, "a.txt").toPath())));
        assertEquals(Arrays.asList("a.txt"), names());

        Files.write(new File(local, "b.txt").toPath(), "local".getBytes());
        upload("Photos/", "b.txt");
        assertEquals("local", new String(Files.readAllBytes(new File(cloud, "Photos/b.txt").toPath())));
        assertEquals(Arrays.asList("b.txt"), names());
    }

    /** Pastes the named files of the cloud folder shown into the local Download folder. */
    void download(String... names) throws Exception {
        act(R.id.copy_to_action, names);
        File local = new File(storage, "Download");
        local.mkdirs();
        open(local);
        paste();
    }

    /** Pastes the named files of the local Download folder into the cloud's folder of that name. */
    void upload(String folder, String... names) throws Exception {
        open(new File(storage, "Download"));
        act(R.id.copy_to_action, names);
        openCloud(account);
        click(folder);
        paste();
    }

    /** Within the cloud, a.txt copied into Photos and Docs/c.txt moved there: the server and the list show it. */
    void copyAndMove(File cloud) throws Exception {
        new File(cloud, "Docs").mkdir();
        Files.write(new File(cloud, "Docs/c.txt").toPath(), "c".getBytes());
        openCloud(account);
        act(R.id.copy_to_action, "a.txt");
        click("Photos/");
        paste();
        assertEquals(Arrays.asList("a.txt"), names());
        assertTrue(new File(cloud, "a.txt").exists() && new File(cloud, "Photos/a.txt").exists());

        openCloud(account);
        click("Docs/");
        act(R.id.move_to_action, "c.txt");
        openCloud(account);
        click("Photos/");
        paste();
        assertEquals(Arrays.asList("a.txt", "c.txt"), names());
        assertFalse(new File(cloud, "Docs/c.txt").exists());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for up to 30 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
