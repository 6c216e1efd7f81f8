package com.teltario.filemanager.samba;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.text.TextUtils;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.utility.VFile;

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
