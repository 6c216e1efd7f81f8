package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.samba.LanScanner;
import com.teltario.filemanager.samba.provider.PcAccountColumns;
import com.teltario.filemanager.utility.VFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network place against Debian's smbd, started here on 127.0.0.2:445 over a temporary share
 * with a password made in the run. The device's Wi-Fi address is 127.0.0.1, so the LAN scan
 * (which skips the device itself) probes 127.0.0.2 to .254 of this machine only.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPlaceTest {

    private static final String HOST = "127.0.0.2";

    private File dir;
    private File share;
    /**
     * The share's account is the operating system user running the tests, which smbpasswd can add.
     */
    private String user = System.getProperty("user.name");
    /**
     * A new 12-character password is made from a random UUID each run, so nothing fixed is stored
     * with the test.
     */
    private String password = UUID.randomUUID().toString().substring(0, 12);
    private File storage;
    private Activity activity;
    private FileListFragment list;

    @Before
    public void startServer() throws Exception {
        // Holds the share, the conf and all of smbd's state, so one recursive delete in stopServer
        // removes everything the run made.
        dir = Files.createTempDirectory("smbd").toFile();
        share = new File(dir, "share");
        share.mkdirs();
        write(new File(share, "hello.txt"), "from the server");
        File conf = new File(dir, "smb.conf");
        String d = dir.getAbsolutePath();
        // smbd binds only HOST on port 445 with NetBIOS and printers off, and every private, lock,
        // state, cache, pid and log path points into the temp directory.
        write(conf, "[global]\n server role = standalone server\n interfaces = " + HOST + "/8\n"
                + " bind interfaces only = yes\n smb ports = 445\n disable netbios = yes\n"
                + " server min protocol = NT1\n ntlm auth = yes\n load printers = no\n printcap name = /dev/null\n"
                + " private dir = " + d + "\n lock directory = " + d + "\n state directory = " + d + "\n"
                + " cache directory = " + d + "\n pid directory = " + d + "\n ncalrpc dir = " + d + "/ncalrpc\n"
                + " log file = " + d + "/smbd.log\n"
                + " passdb backend = tdbsam:" + d + "/passdb.tdb\n"
                + "[share]\n path = " + share.getAbsolutePath() + "\n read only = no\n");
        // -s makes smbpasswd read the new password twice from standard input instead of a
        // terminal, which is why it is written twice followed by newlines; -a adds the user.
        Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", user)
                .redirectErrorStream(true).start();
        add.getOutputStream().write((password + "\n" + password + "\n").getBytes());
        add.getOutputStream().close();
        // Exit code 0 means the user was added; without it every later login would be refused.
        assertEquals(0, add.waitFor());
        // As a daemon in a session of its own: its exit takes down only its own processes.
        assertEquals(0, new ProcessBuilder("smbd", "-s", conf.getPath(), "-D").start().waitFor());
        // The daemon detaches at once, so readiness is polled for up to 100 rounds of 100 ms,
        // about ten seconds.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
        assertTrue("smbd listens on " + HOST + ":445", listening());

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network is reported so the app treats the LAN as reachable
        // before it scans.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // the scanner is one per process, and one that an earlier test made (a cloud opened from
        // the drawer stops its scan) keeps that test's Wi-Fi
        java.lang.reflect.Field scanner = LanScanner.class.getDeclaredField("instance");
        // Clearing the static instance forces a new scanner that reads this test's Wi-Fi address
        // of 127.0.0.1.
        scanner.setAccessible(true);
        scanner.set(null, null);
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
        activity = Launcher.launch(storage);
        // The file list fragment whose adapter names() reads and whose visible list the click
        // helpers use.
        list = (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
    }

    /**
     * Stops every process this run started and removes the temp directory, even when the test
     * failed midway.
     */
    @After
    public void stopServer() throws Exception {
        // smbd and the RPC helpers it started for this run (their command lines name its conf).
        String conf = new File(dir, "smb.conf").getPath();
        // Processes are matched by this run's conf path in their command line, so unrelated smbd
        // instances are left running.
        java.util.List<ProcessHandle> servers = ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(conf))
                .collect(java.util.stream.Collectors.toList());
        servers.forEach(ProcessHandle::destroy);
        // Waits up to 50 rounds of 100 ms for the port to close and every matched process to exit
        // before deleting their files.
        for (int i = 0; i < 50 && (listening() || servers.stream().anyMatch(ProcessHandle::isAlive)); i++) {
            Thread.sleep(100);
        }
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * True only if a TCP connect to HOST:445 succeeds within 200 ms; any exception counts as not
     * listening.
     */
    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, 445), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void scanFindsThePcLoginOpensItsShareAndFilesGoBothWays() throws Exception {
        ((NavigationView) activity.findViewById(R.id.storage_drawer)).getMenu().performIdentifierAction(2, 0);
        waitFor(() -> names().contains(HOST));
        assertEquals("smb://", list.getCurrentFolder().getAbsolutePath());

        // No account is saved for the PC: opening it asks for one; a wrong password is refused.
        click(HOST);
        waitFor(() -> dialog("AddSambaStorageDialogFragment") != null);
        login("wrong");
        // A refused login is seen only through the latest toast's text, which waitFor polls for.
        waitFor(() -> activity.getString(R.string.samba_login_error).equals(ShadowToast.getTextOfLatestToast()));
        login(password);
        waitFor(() -> names().equals(Arrays.asList("share")));
        // A successful login stores the account; the first saved row must carry this run's user
        // name.
        try (Cursor saved = activity.getContentResolver().query(PcAccountColumns.contentUri, null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals(user, saved.getString(saved.getColumnIndex("account_name")));
        }

        click("share");
        waitFor(() -> names().equals(Arrays.asList("hello.txt")));

        // Copy a local file to the share.
        list.startScanFile(new VFile(storage), 1);
        Launcher.waitForList(activity);
        // The long click starts the action mode whose menu action() uses; a name that is not
        // listed gives position -1.
        longClick("readme.txt");
        action(R.id.copy_to_action);
        // Going back to the share, the listing must first show only hello.txt before the paste is
        // made.
        list.startScanFile(new com.teltario.filemanager.samba.SambaVFile("smb://" + HOST + "/share/"), 1);
        waitFor(() -> names().size() == 1);
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        waitFor(() -> names().contains("readme.txt"));
        assertEquals("Sample files made by the launcher", read(new File(share, "readme.txt")));
        // The paste dialog must be gone once the copied file is listed, not left open.
        assertTrue(activity.getFragmentManager().findFragmentByTag("PasteDialogFragment") == null);

        // Rename on the share, make a folder, delete.
        longClick("hello.txt");
        action(R.id.rename_action);
        ((EditText) alert("RenameDialogFragment").findViewById(R.id.edit_name)).setText("hi.txt");
        alert("RenameDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> names().contains("hi.txt"));
        assertTrue(new File(share, "hi.txt").exists());
        assertFalse(new File(share, "hello.txt").exists());

        shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        idle();
        ((EditText) alert("NewFolderDialogFragment").findViewById(R.id.edit_name)).setText("Work");
        alert("NewFolderDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> names().contains("Work"));
        assertTrue(new File(share, "Work").isDirectory());

        // readme.txt was copied in earlier, so deleting it on the share checks removal of a file
        // this run wrote.
        longClick("readme.txt");
        action(R.id.delete_action);
        alert("DeleteDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !names().contains("readme.txt"));
        assertFalse(new File(share, "readme.txt").exists());

        // Move a file of the share into local storage.
        longClick("hi.txt");
        action(R.id.move_to_action);
        list.startScanFile(new VFile(storage, "Music"), 1);
        Launcher.waitForList(activity);
        shadowOf(activity).clickMenuItem(R.id.action_paste);
        waitFor(() -> names().contains("hi.txt"));
        assertEquals("from the server", read(new File(storage, "Music/hi.txt")));
        assertFalse(new File(share, "hi.txt").exists());
    }

    /**
     * Names in the adapter's order, which click and longClick turn into list positions.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (VFile file : list.getFileAdapter().getFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    /**
     * Clicks by adapter position and then idles so the click's posted work runs.
     */
    private void click(String name) {
        AbsListView view = list.getVisibleAbsListView();
        int position = names().indexOf(name);
        view.performItemClick(null, position, position);
        idle();
    }

    /**
     * The long-click listener is called directly with a null view, so only the position tells it
     * which row was pressed.
     */
    private void longClick(String name) {
        AbsListView view = list.getVisibleAbsListView();
        int position = names().indexOf(name);
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        idle();
    }

    /**
     * Requires an action mode started by longClick; otherwise actionMode is null.
     */
    private void action(int id) {
        list.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Fills the add-account dialog with the run's user and the given password and confirms.
     */
    private void login(String pass) {
        AlertDialog dialog = (AlertDialog) dialog("AddSambaStorageDialogFragment").getDialog();
        ((EditText) dialog.findViewById(R.id.samba_account)).setText(user);
        ((EditText) dialog.findViewById(R.id.samba_password)).setText(pass);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private AlertDialog alert(String tag) {
        return (AlertDialog) dialog(tag).getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1500 rounds, idling and sleeping 20 ms each, about 30 seconds; it waits for the
     * list to finish loading before the final assertion.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        Launcher.waitForList(activity);
        assertTrue(done.call());
    }

    /**
     * Writes the text as UTF-8, matching the decoding read() uses, so content comparisons hold.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
