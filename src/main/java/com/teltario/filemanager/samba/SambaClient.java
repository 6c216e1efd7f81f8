package com.teltario.filemanager.samba;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.samba.provider.AccountStore;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * The file manager's side of the network place: starts and stops the LAN scan, shows the PCs it
 * finds in the file list (as SambaVFile "smb://") and keeps the state of the SMB operations whose
 * results SambaOperationHandler applies.
 */
public class SambaClient {

    /** Set while the file list shows the network place; the list then stays in list mode. */
    public static boolean sambaEnabled;
    /** Set while the network place is browsed; scan and login results are acted on only then. */
    public static boolean active;

    private static SambaClient instance;

    private Activity activity;
    private boolean busy;
    private boolean loginInProgress;
    private boolean operationRunning;
    boolean pasteInProgress;
    /** Run when the running operation finishes; dropped when the connection fails. */
    Runnable pendingCommand;
    int totalKb;
    int doneKb;
    String currentPath;
    /** The folder whose PC is being logged into; AddSambaStorageDialog logs into its PC. */
    private VFile loginTarget;
    private final SambaOperationHandler handler = new SambaOperationHandler(this);

    private SambaClient() {
    }

    /** The one client; a non-null activity becomes the one it works with. */
    public static synchronized SambaClient getInstance(Activity activity) {
        if (instance == null) {
            instance = new SambaClient();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getRootPath() {
        return SambaVFile.ROOT;
    }

    /** Enters the network place: the list shows it in list mode until clearState. */
    public void prepareBrowse() {
        active = true;
        sambaEnabled = true;
        busy = false;
    }

    /**
     * Shows the PCs of the LAN: those of the last scan when cached is set and it found some, else
     * those of a new scan of the Wi-Fi subnet as they are found.
     */
    public void browseNetworkPlace(boolean cached) {
        LanScanner scanner = LanScanner.getInstance(activity);
        if (cached && !scanner.items.isEmpty()) {
            busy = true;
            refreshList();
        } else {
            scanner.startScan();
        }
    }

    public void stopScan() {
        if (activity != null) {
            LanScanner.getInstance(activity).stopScan();
        }
    }

    /** Leaves the network place. */
    public void clearState() {
        active = false;
        sambaEnabled = false;
        busy = false;
        loginInProgress = false;
        pendingCommand = null;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Shows the PCs found so far, unless the user has gone on into one of them. */
    public void refreshList() {
        FileListFragment fileList = fileList();
        if (!active || fileList == null) {
            return;
        }
        fileList.setNetworkLoading(false);
        VFile current = fileList.getCurrentFolder();
        if (!(current instanceof SambaVFile) || SambaVFile.ROOT.equals(current.getAbsolutePath())) {
            fileList.startScanFile(new SambaVFile(SambaVFile.ROOT), 1, false);
        }
    }

    /** Rescans the folder the list shows. */
    public void refreshView() {
        FileListFragment fileList = fileList();
        if (fileList != null && fileList.getCurrentFolder() != null) {
            fileList.startScanFile(fileList.getCurrentFolder(), 1, false);
        }
    }

    public void clearSelection() {
        FileListFragment fileList = fileList();
        if (fileList != null) {
            fileList.setSelectionState(false, 0L, 0L);
        }
    }

    public void finishOperation() {
        operationRunning = false;
        Runnable command = pendingCommand;
        pendingCommand = null;
        if (command != null) {
            command.run();
        }
    }

    public void setOperationRunning(boolean running) {
        operationRunning = running;
    }

    public void setLoginInProgress(boolean inProgress) {
        loginInProgress = inProgress;
    }

    public void updateProgress(String path, int fileIndex, int totalKb, int doneKb,
            boolean finished) {
        currentPath = path;
        this.totalKb = totalKb;
        this.doneKb = doneKb;
        operationRunning = !finished;
    }

    /** Closes the paste dialog. */
    public void onPasteFinished() {
        pasteInProgress = false;
        if (activity != null) {
            Fragment dialog = activity.getFragmentManager().findFragmentByTag("PasteDialogFragment");
            if (dialog instanceof DialogFragment) {
                ((DialogFragment) dialog).dismissAllowingStateLoss();
            }
        }
    }

    public boolean canShowDialog(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing()
                && !((Activity) context).isDestroyed();
    }

    /** The PC that AddSambaStorageDialog logs into, as the scan found it. */
    public SambaItem getLoginItem() {
        String host = hostOf(loginTarget.getAbsolutePath());
        for (SambaItem item : LanScanner.foundItems()) {
            if (host.equals(item.getIpAddress())) {
                return item;
            }
        }
        return new SambaItem(host, host);
    }

    /**
     * Opens a folder of the network place once its PC lets the saved account (or none) in;
     * otherwise SambaOperationHandler asks for a login (operation 8).
     */
    public void openFolder(final VFile folder) {
        loginTarget = folder;
        setLoginInProgress(true);
        pendingCommand = openCommand(folder);
        run(8, new Bundle(), data -> new SmbFile(withAccount(rootOf(folder))).listFiles());
    }

    /**
     * Logs into the PC of the folder being opened with the account typed in, saves it for the PC
     * and opens the folder (operation 0; a refused login shows the login dialog again).
     */
    public void login(String account, String password) {
        SambaItem pc = getLoginItem();
        final SambaItem item = new SambaItem(pc.getPcName(), pc.getIpAddress(), account, password);
        pendingCommand = openCommand(loginTarget);
        run(0, new Bundle(), data -> {
            new SmbFile(new SambaUrlBuilder("", item.getIpAddress(), account, password).getUrl()).listFiles();
            AccountStore.saveAccount(item);
            LanScanner.getInstance(activity).replaceItem(item);
        });
    }

    /** Deletes network place files (operation 1). */
    public void delete(final VFile[] files) {
        Bundle data = new Bundle();
        data.putString("source_parent_path", files[0].getParent());
        run(1, data, d -> {
            for (VFile file : files) {
                new SmbFile(url(file)).delete();
            }
        });
    }

    /** Renames the network place file at path to name (operation 2). */
    public void rename(String path, final String name) {
        final SambaVFile file = new SambaVFile(path);
        Bundle data = new Bundle();
        data.putString("source_parent_path", file.getParent());
        final String target = file.getParent() + name + (path.endsWith("/") ? "/" : "");
        run(2, data, d -> new SmbFile(withAccount(path)).renameTo(new SmbFile(withAccount(target))));
    }

    /**
     * Makes folder name in the network place folder at path. Success refreshes the view
     * (operation 0), a failure is one of new folder (operation 3).
     */
    public void newFolder(String path, final String name) {
        final String folder = path.endsWith("/") ? path : path + "/";
        Bundle data = new Bundle();
        data.putString("source_parent_path", folder);
        data.putString("new_name", name);
        run(0, data, d -> {
            try {
                new SmbFile(withAccount(folder + name + "/")).mkdir();
            } catch (Exception e) {
                d.putInt("operation", 3);
                throw e;
            }
        });
    }

    /**
     * Copies (or moves) files between local storage and the network place into target, posting
     * the bytes done as progress (operation 5).
     */
    public void paste(final VFile[] files, final VFile target, final boolean isCopy) {
        pasteInProgress = true;
        Bundle data = new Bundle();
        data.putString("source_parent_path", target.getAbsolutePath());
        run(5, data, d -> {
            long[] bytes = {0, 0};
            for (VFile file : files) {
                bytes[1] += size(file);
            }
            for (VFile file : files) {
                copy(file, child(target, file.getName(), file.isDirectory()), bytes);
                if (!isCopy) {
                    if (file instanceof SambaVFile) {
                        new SmbFile(url(file)).delete();
                    } else {
                        deleteLocal(file);
                    }
                }
            }
        });
    }

    private static String rootOf(VFile folder) {
        return SambaVFile.ROOT + hostOf(folder.getAbsolutePath()) + "/";
    }

    private static String hostOf(String url) {
        String rest = url.substring(SambaVFile.ROOT.length());
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    private Runnable openCommand(final VFile folder) {
        return () -> {
            FileListFragment fileList = fileList();
            if (fileList != null) {
                fileList.startScanFile(folder, 1);
            }
        };
    }

    /** A network place file's URL with its PC's account; folders end with "/". */
    private static String url(VFile file) {
        String path = file.getAbsolutePath();
        return withAccount(file.isDirectory() && !path.endsWith("/") ? path + "/" : path);
    }

    private static VFile child(VFile folder, String name, boolean directory) {
        if (folder instanceof SambaVFile) {
            String path = folder.getAbsolutePath();
            return new SambaVFile((path.endsWith("/") ? path : path + "/") + name + (directory ? "/" : ""));
        }
        return new VFile(folder.getAbsolutePath(), name);
    }

    private static long size(VFile file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        VFile[] children = file.listVFiles();
        for (VFile child : children == null ? new VFile[0] : children) {
            size += size(child);
        }
        return size;
    }

    private void copy(VFile source, VFile target, long[] bytes) throws Exception {
        if (source.isDirectory()) {
            if (target instanceof SambaVFile) {
                new SmbFile(url(target)).mkdir();
            } else if (!target.mkdir()) {
                throw new java.io.IOException("Cannot make " + target);
            }
            VFile[] children = source.listVFiles();
            if (children == null) {
                throw new java.io.IOException("Cannot list " + source);
            }
            for (VFile child : children) {
                copy(child, child(target, child.getName(), child.isDirectory()), bytes);
            }
            return;
        }
        InputStream in = source instanceof SambaVFile ? new SmbFileInputStream(new SmbFile(url(source)))
                : new FileInputStream(source);
        try {
            OutputStream out = target instanceof SambaVFile ? new SmbFileOutputStream(new SmbFile(url(target)))
                    : new FileOutputStream(target);
            try {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes[0] += n;
                    Message msg = handler.obtainMessage(2);
                    msg.getData().putLong(SambaBundleKeys.DONE_BYTES, bytes[0]);
                    msg.getData().putLong(SambaBundleKeys.TOTAL_BYTES, bytes[1]);
                    msg.getData().putString(SambaBundleKeys.CURRENT_PATH, source.getAbsolutePath());
                    handler.sendMessage(msg);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void deleteLocal(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteLocal(child);
        }
        file.delete();
    }

    /** A network place operation, run off the main thread; what it adds to data goes along. */
    interface Operation {
        void run(Bundle data) throws Exception;
    }

    /**
     * Runs operation off the main thread and posts its outcome to SambaOperationHandler: what 0
     * done or 1 failed (with jcifs's "error_message"), arg1 the operation (data's "operation"
     * where the operation set one).
     */
    private void run(final int code, final Bundle data, final Operation operation) {
        setOperationRunning(true);
        new Thread(() -> {
            int what = 0;
            try {
                operation.run(data);
            } catch (Exception e) {
                what = 1;
                data.putString("error_message", e.getMessage());
            }
            Message msg = handler.obtainMessage(what, data.getInt("operation", code), 0);
            msg.setData(data);
            handler.sendMessage(msg);
        }, "SambaOperation").start();
    }

    /** The URL with the account saved for its PC, for jcifs to log in with. */
    static String withAccount(String url) {
        String rest = url.substring(SambaVFile.ROOT.length());
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        for (SambaItem item : LanScanner.foundItems()) {
            if (host.equals(item.getIpAddress()) && !TextUtils.isEmpty(item.getAccountName())) {
                String login = new SambaUrlBuilder("", host, item.getAccountName(),
                        item.getPassword() == null ? "" : item.getPassword()).getUrl();
                return login + (slash < 0 ? "" : rest.substring(slash + 1));
            }
        }
        return url;
    }

    private FileListFragment fileList() {
        return activity == null ? null
                : (FileListFragment) activity.getFragmentManager().findFragmentById(R.id.filelist);
    }
}
