package com.teltario.filemanager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.FileListAdapter;
import com.teltario.filemanager.adapter.grouper.DocumentGrouper;
import com.teltario.filemanager.adapter.grouper.FileGrouper;
import com.teltario.filemanager.adapter.grouper.GameAppGrouper;
import com.teltario.filemanager.adapter.grouper.InstalledAppGrouper;
import com.teltario.filemanager.cab.ContextualActionBar;
import com.teltario.filemanager.dialog.CompressDialogFragment;
import com.teltario.filemanager.dialog.UnZipInfo;
import com.teltario.filemanager.dialog.HideProgressDialog;
import com.teltario.filemanager.functionaldirectory.FileDeleter;
import com.teltario.filemanager.functionaldirectory.RecycleType;
import com.teltario.filemanager.paste.EditPool;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.paste.PasteController;
import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.samba.SambaClient;
import com.teltario.filemanager.samba.SambaVFile;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ListGridFragment;
import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.dialog.RemotePasteDialogFragment;
import com.teltario.remote.utility.FileListing;
import com.teltario.remote.utility.ConnectionHelper;
import com.teltario.remote.utility.FileManagerProvider;
import com.teltario.remote.utility.RemoteVFile;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The file list of one folder (or of a category). Folders are read off the main thread by the
 * loaders, which post the files as message 20 to fileListHandler; updateFileList shows them in
 * the current sort order.
 */
public class FileListFragment extends ListGridFragment {

    /** Whether hidden files are listed; read by the loaders and filters when they run. */
    public static boolean sShowHiddenFiles = false;

    FileManagerActivity activity;
    FileListHandler fileListHandler;
    VFile currentFolder;
    /** The files of the current copy or cut, kept for the paste progress. */
    EditPool pasteSource = new EditPool();
    HorizontalScrollView pathScrollView;
    /** Whether the files in pasteSource are copied (true) or moved. */
    boolean pasteIsCopy;
    /** The edit mode (EditModeCallback) while items are checked; null otherwise. */
    ActionMode actionMode;
    TextView actionBarTitle;
    PopupMenu popupMenu;
    boolean multipleSelectionMode;
    /** The tooltip of a hovered edit-mode item. */
    PopupWindow hoverTooltip;
    /** The bar under the list with copy to, move to, delete, more and the paste cart. */
    ContextualBarController contextualBar;

    private FileListAdapter fileAdapter;
    private TextView pathText;
    private boolean loading;
    private boolean categoryList;
    /** Set while FileListQueryTask runs: its files go to the search results. */
    private boolean queryPending;
    /** Sort types as SortDialogFragment numbers them: 0 type, 2 z-a, 3 a-z, 4 oldest, 5 latest, 6 large, 7 small. */
    private int sortType = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (FileManagerActivity) getActivity();
        fileListHandler = new FileListHandler(this);
        sortType = PreferenceManager.getDefaultSharedPreferences(activity).getInt(FileSizeFormatter.KEY_SORT_TYPE, sortType);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        activity.addSearchItem(menu, inflater, new SearchExpandListener(this));
    }

    /** A search shares the loaders' handler, so it waits until the folder is loaded. */
    boolean canExpandSearch() {
        return !loading;
    }

    /** Searches the storages for FileManagerActivity.sQueryFilter on a worker thread. */
    void startQuery() {
        loading = true;
        queryPending = true;
        new Thread(new FileListQueryTask(this, false), "SearchLoader").start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filelist_fragment, container, false);
        pathScrollView = (HorizontalScrollView) view.findViewById(R.id.path_scroll_view);
        pathText = (TextView) view.findViewById(R.id.path_text);
        contextualBar = new ContextualBarController(this, (ContextualActionBar) view.findViewById(R.id.contextual_action_bar));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fileAdapter = new FileListAdapter(this);
        setListAdapter(fileAdapter);
    }

    public FileListAdapter getFileAdapter() {
        return fileAdapter;
    }

    public VFile getCurrentFolder() {
        return currentFolder;
    }

    public boolean isLoading() {
        return loading;
    }

    public void startScanFile(VFile folder, int scanType) {
        startScanFile(folder, scanType, false);
    }

    /**
     * Opens folder: it becomes the current folder, the path bar shows it and its files are loaded
     * on a worker thread, with hidden files when sShowHiddenFiles is set. keepPosition leaves the
     * list where it was scrolled to.
     */
    public void startScanFile(VFile folder, int scanType, boolean keepPosition) {
        if (folder == null) {
            return;
        }
        currentFolder = folder;
        categoryList = false;
        loading = true;
        if (!keepPosition && getView() != null) {
            getVisibleAbsListView().setSelection(0);
        }
        if (pathText != null) {
            pathText.setText(folder.getAbsolutePath());
            pathScrollView.post(new ScrollToBottomRunnable(this));
        }
        if (folder.getVFileType() == 5) {
            // A network place folder (SambaVFile) is listed over SMB; a listing that a later
            // folder overtook is dropped.
            final VFile smbFolder = folder;
            new Thread(() -> {
                VFile[] files = smbFolder.listVFiles();
                if (currentFolder == smbFolder) {
                    fileListHandler.sendMessage(fileListHandler.obtainMessage(20, files));
                }
            }, "FileListLoader").start();
            return;
        }
        if (folder.getVFileType() == 3) {
            // A cloud folder is listed by the cloud-storage service (request 8; the photo cloud's
            // top level is its albums, request 29); its pages come back to CloudReplyHandler.
            RemoteVFile remoteFolder = (RemoteVFile) folder;
            setNetworkLoading(true);
            boolean albums = remoteFolder.getStorageType() == 108 && remoteFolder.getCloudPath().equals("/");
            FileManagerProvider.getInstance(activity).sendRemoteRequest(remoteFolder.getStorageName(), null,
                    remoteFolder, remoteFolder.getStorageAddress(),
                    albums ? CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_ALL_ALBUM : CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FOLDER_LIST);
            return;
        }
        Runnable loader = sShowHiddenFiles
                ? new FolderFilesWithHiddenLoader(this, folder.getAbsolutePath(), false)
                : new FolderFilesLoader(this, folder.getAbsolutePath(), false);
        new Thread(loader, "FileListLoader").start();
    }

    /**
     * The list shows a home cloud's top, its devices, which the cloud-storage service is asked for
     * (request 21); its reply (120) lands in CloudReplyHandler.
     */
    public void onDeviceSelected(String storageName) {
        currentFolder = new RemoteVFile(File.separator + storageName, storageName,
                ConnectionHelper.getInstance(activity).getStorageType(activity, storageName));
        categoryList = false;
        if (pathText != null) {
            pathText.setText(currentFolder.getAbsolutePath());
        }
        setNetworkLoading(true);
    }

    /** Shows the loaded files, sorted; message 20 of fileListHandler lands here. */
    public void updateFileList(VFile[] files) {
        loading = false;
        if (files == null) {
            files = new VFile[0];
        }
        Arrays.sort(files, getComparator(sortType));
        if (queryPending) {
            queryPending = false;
            activity.getSearchResultFragment().adapter.updateAdapter(files, true);
            return;
        }
        if (categoryList) {
            files = groupCategory(files);
        }
        if (fileAdapter != null) {
            fileAdapter.setFiles(files);
        }
        onListUpdated();
    }

    /** The adapter holds the new files: the list shows in place of the progress. */
    void onListUpdated() {
        if (getView() != null) {
            setListShown(true);
        }
    }

    /** A watched folder changed (FileWatchObserver, on its own thread): it is read again while it shows. */
    void rescanFolder(final VFile folder) {
        fileListHandler.post(() -> {
            if (folder.equals(currentFolder)) {
                startScanFile(currentFolder, 1, true);
            }
        });
    }

    public void setSortType(int type) {
        sortType = type;
        if (fileAdapter != null && fileAdapter.getFiles() != null) {
            updateFileList(fileAdapter.getFiles());
        }
    }

    static Comparator<VFile> getComparator(final int type) {
        return new Comparator<VFile>() {
            public int compare(VFile a, VFile b) {
                // Folders come first in every order.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                int byName = a.getName().compareToIgnoreCase(b.getName());
                switch (type) {
                    case 0:
                        int byType = extension(a).compareToIgnoreCase(extension(b));
                        return byType != 0 ? byType : byName;
                    case 2:
                        return -byName;
                    case 4:
                        return Long.compare(a.lastModified(), b.lastModified());
                    case 5:
                        return Long.compare(b.lastModified(), a.lastModified());
                    case 6:
                        return Long.compare(b.length(), a.length());
                    case 7:
                        return Long.compare(a.length(), b.length());
                    default:
                        return byName;
                }
            }
        };
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** Shows the progress view instead of the list while nothing is loaded. */
    public void showProgress(boolean show, int progress, int max) {
        if (getView() != null) {
            setListShown(!show);
        }
    }

    public void resetList() {
        clearFileList();
    }

    public void clearFileList() {
        if (fileAdapter != null) {
            fileAdapter.setFiles(new VFile[0]);
        }
    }

    public void setSelectionState(boolean selected, long count, long size) {
        if (!selected) {
            finishEditMode();
        }
    }

    public void setNetworkLoading(boolean networkLoading) {
        loading = networkLoading;
        showProgress(networkLoading, 0, 0);
    }

    /** The number of folder levels from base down to path, or 0 when path is not below base. */
    public int getFolderDepth(String path, String base) {
        if (!path.startsWith(base) || (path.length() > base.length() && !base.endsWith("/")
                && path.charAt(base.length()) != '/')) {
            return 0;
        }
        String rest = path.substring(base.length());
        int depth = 0;
        for (String part : rest.split("/")) {
            if (part.length() > 0) {
                depth++;
            }
        }
        return depth;
    }

    public void finishEditMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (fileAdapter != null) {
            fileAdapter.clearSelection();
        }
    }

    public void finishCurrentAction() {
        finishEditMode();
    }

    public boolean isCategoryList() {
        return categoryList;
    }

    /** Reloads the category list when one is selected, otherwise the folder. */
    public void reloadCategoryList(VFile folder, boolean categorySelected) {
        if (categorySelected) {
            categoryList = true;
            loading = true;
            new Thread(categoryLoader(FileManagerActivity.sQueryCategory), "CategoryLoader").start();
        } else {
            startScanFile(folder, 1, true);
        }
    }

    /** The loader of a category's files: by file type, or large, recent, APK or game files. */
    private Runnable categoryLoader(int category) {
        switch (category) {
            case FileQueryProvider.CATEGORY_APK:
                return new ApkFilesLoader(this, false);
            case FileQueryProvider.CATEGORY_LARGE_FILE:
                return new LargeFileListTask(this, false);
            case FileQueryProvider.CATEGORY_RECENT:
                return () -> fileListHandler.sendMessage(fileListHandler.obtainMessage(20,
                        FileQueryProvider.listRecentFiles(activity, sShowHiddenFiles).toArray(new VFile[0])));
            case FileQueryProvider.CATEGORY_GAME:
                return new FileListSourceTask(this, false);
            default:
                return new FileListLoadTask(this, false);
        }
    }

    /** A category's files group by group (documents by kind, APKs and games by install state). */
    private VFile[] groupCategory(VFile[] files) {
        FileGrouper grouper;
        switch (FileManagerActivity.sQueryCategory) {
            case FileQueryProvider.CATEGORY_DOCUMENT:
                grouper = new DocumentGrouper(activity, files);
                break;
            case FileQueryProvider.CATEGORY_APK:
                grouper = new InstalledAppGrouper(activity, files);
                break;
            case FileQueryProvider.CATEGORY_GAME:
                grouper = new GameAppGrouper(activity, files);
                break;
            default:
                return files;
        }
        List<VFile> grouped = new ArrayList<VFile>();
        for (List<VFile> group : grouper.getGroups().values()) {
            grouped.addAll(group);
        }
        return grouped.toArray(new VFile[grouped.size()]);
    }

    public void onDeleteFinished() {
        finishDelete();
    }

    public void onPasteFinished() {
        finishPaste(true);
    }

    public void onHideFinished() {
        finishEditMode();
    }

    public void onLoadComplete() {
        loading = false;
    }

    /** The compress dialog took the selection: edit mode ends. */
    public void finishEdit() {
        finishEditMode();
    }

    public void cancelEdit() {
        finishEditMode();
    }

    /**
     * A zip or rar opens in its extract dialog (displayDialog 15 or 28), to the folder of its name,
     * with the encoding last chosen; false for other files.
     */
    public boolean openArchive(VFile file) {
        String name = file.getName().toLowerCase(java.util.Locale.ROOT);
        int id = name.endsWith(".zip") ? 15 : name.endsWith(".rar") ? 28 : 0;
        if (id != 0) {
            displayDialog(id, new UnZipInfo(file, file.getNameNoExtension(), 0L, null, 0));
        }
        return id != 0;
    }

    public void displayDialog(int id, Object arg) {
        activity.displayDialog(id, arg);
    }

    public Handler getHandler() {
        return fileListHandler;
    }

    /** The folders that list storages rather than files: nothing in them is moved or deleted. */
    public static boolean isRestrictedPath(String path) {
        return "/".equals(path) || "/storage".equals(path);
    }

    public boolean isInCategory() {
        return categoryList;
    }

    public boolean isInEditMode() {
        return actionMode != null;
    }

    /**
     * After a row was checked or unchecked: the first checked row starts the edit mode, the last
     * unchecked one ends it, and in between its bar follows the count.
     */
    public void onSelectionChanged() {
        int checked = fileAdapter.getSelectionState().index;
        if (actionMode == null && checked > 0) {
            getActivity().startActionMode(new EditModeCallback(this));
        } else if (actionMode != null && checked == 0) {
            actionMode.finish();
        } else if (actionMode != null) {
            actionMode.invalidate();
        }
        contextualBar.update(actionMode != null);
    }

    void onEditModeStarted() {
        activity.invalidateOptionsMenu();
    }

    void onEditModeFinished() {
        fileAdapter.clearSelection();
        activity.invalidateOptionsMenu();
        contextualBar.update(false);
    }

    /** An item of the edit mode's bar, on the checked files. */
    boolean handleActionItem(MenuItem item, int id) {
        VFile[] selected = fileAdapter.getSelectedFiles();
        if (id == R.id.select_all_action) {
            fileAdapter.setAllChecked(selected.length != fileAdapter.getCount());
            onSelectionChanged();
        } else if (id == R.id.delete_action) {
            displayDialog(3, selected);
        } else if (id == R.id.rename_action) {
            displayDialog(4, selected[0]);
        } else if (id == R.id.info_action) {
            displayDialog(10, selected[0]);
        } else if (id == R.id.hide_action) {
            hideFiles(selected);
        } else if (id == R.id.copy_to_action || id == R.id.move_to_action) {
            pasteSource.setFiles(selected, false);
            pasteIsCopy = id == R.id.copy_to_action;
            finishEditMode();
            ToastUtils.show(activity, R.string.paste_hint);
        } else if (id == R.id.compress_action) {
            CompressDialogFragment.startCompress(this, selected, false);
        } else if (id == R.id.share_action) {
            FileSizeFormatter.shareFiles(activity, selected);
        } else if (id == R.id.summary_action) {
            SummaryActivity.start(activity, selected[0]);
            finishEditMode();
        } else {
            return false;
        }
        return true;
    }

    /** Moves the files into the hidden zone with the hide dialog; the handler then gets 400. */
    void hideFiles(final VFile[] files) {
        new HideProgressDialog().show(getFragmentManager(), HideProgressDialog.TAG);
        EditState.inProgress = true;
        new Thread(new Runnable() {
            public void run() {
                int status = FileDeleter.getInstance(RecycleType.HIDDEN_ZONE).deleteFiles(files, false).status;
                fileListHandler.obtainMessage(400, status == 0 ? 1 : 0, 0, files).sendToTarget();
            }
        }, "HideThread").start();
    }

    /** Copies or moves the files of pasteSource into the current folder, with the paste dialog. */
    public void startPaste() {
        if (currentFolder instanceof SambaVFile || pasteSource.getFiles()[0] instanceof SambaVFile) {
            displayDialog(6, pasteSource);
            SambaClient.getInstance(activity).paste(pasteSource.getFiles(), currentFolder, pasteIsCopy);
            return;
        }
        VFile[] files = pasteSource.getFiles();
        if (currentFolder.getVFileType() == 3 || files[0].getVFileType() == 3) {
            // A paste to, from or within a cloud goes to the cloud-storage service through the
            // handler: 6 uploads, 7 downloads, 10 copies within the cloud, 11 to another cloud.
            // The action is the copy type: "0" copies, "1" moves.
            int what = files[0].getVFileType() != 3 ? 6 : currentFolder.getVFileType() != 3 ? 7
                    : ((RemoteVFile) files[0]).getStorageName().equals(((RemoteVFile) currentFolder).getStorageName()) ? 10 : 11;
            FileManagerActivity.currentAction = 6;
            new RemotePasteDialogFragment().show(getFragmentManager(), "RemoteFilePasteDialogFramgment");
            fileListHandler.obtainMessage(what, new FileListing(files, currentFolder, pasteIsCopy ? "0" : "1", false)).sendToTarget();
            return;
        }
        displayDialog(6, pasteSource);
        PasteController.paste(activity, fileListHandler, files, currentFolder, pasteIsCopy);
    }

    /** Opens a folder of the network place (VFile type 5) once its PC has let the user in. */
    public void openShareFolder(VFile folder) {
        SambaClient.getInstance(activity).openFolder(folder);
    }

    /** An open of network place files ended. */
    public void finishOpen() {
        finishEditMode();
    }

    /** A network place operation was reset: its edit mode and its paste dialog end. */
    public void resetOperation() {
        finishEditMode();
        dismissDialog("PasteDialogFragment");
    }

    public boolean canPaste() {
        return pasteSource.getFileCount() > 0 && !isInEditMode();
    }

    private void dismissDialog(String tag) {
        android.app.DialogFragment dialog = (android.app.DialogFragment) getFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public void finishDelete() {
        dismissDialog("DeleteDialogFragment");
        finishEditMode();
    }

    public void finishRename() {
        dismissDialog("RenameDialogFragment");
        finishEditMode();
    }

    public void finishNewFolder() {
        dismissDialog("NewFolderDialogFragment");
    }

    /** The paste ended: its dialog goes, and with clearPool the copied or moved files are forgotten. */
    public void finishPaste(boolean clearPool) {
        dismissDialog("PasteDialogFragment");
        dismissDialog("RemoteFilePasteDialogFramgment");
        if (clearPool) {
            pasteSource.clear();
        }
        activity.invalidateOptionsMenu();
        contextualBar.update(isInEditMode());
    }
}
