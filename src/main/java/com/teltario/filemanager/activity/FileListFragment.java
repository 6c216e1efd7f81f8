package com.teltario.filemanager.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.FileListAdapter;
import com.teltario.filemanager.dialog.UnZipInfo;
import com.teltario.filemanager.paste.EditPool;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ListGridFragment;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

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

    private FileListAdapter fileAdapter;
    private TextView pathText;
    private boolean loading;
    private boolean categoryList;
    /** Sort types as SortDialogFragment numbers them: 0 type, 2 z-a, 3 a-z, 4 oldest, 5 latest, 6 large, 7 small. */
    private int sortType = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (FileManagerActivity) getActivity();
        fileListHandler = new FileListHandler(this);
        sortType = PreferenceManager.getDefaultSharedPreferences(activity).getInt(FileSizeFormatter.KEY_SORT_TYPE, sortType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filelist_fragment, container, false);
        pathScrollView = (HorizontalScrollView) view.findViewById(R.id.path_scroll_view);
        pathText = (TextView) view.findViewById(R.id.path_text);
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
        Runnable loader = sShowHiddenFiles
                ? new FolderFilesWithHiddenLoader(this, folder.getAbsolutePath(), false)
                : new FolderFilesLoader(this, folder.getAbsolutePath(), false);
        new Thread(loader, "FileListLoader").start();
    }

    /** Shows the loaded files, sorted; message 20 of fileListHandler lands here. */
    public void updateFileList(VFile[] files) {
        loading = false;
        if (files == null) {
            files = new VFile[0];
        }
        Arrays.sort(files, getComparator(sortType));
        if (fileAdapter != null) {
            fileAdapter.setFiles(files);
        }
        if (getView() != null) {
            setListShown(true);
        }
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
        if (!path.startsWith(base)) {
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

    /** Goes up one folder; false when the current folder is the top of its storage or unknown. */
    public boolean goUp(String storageRoot) {
        if (currentFolder == null || currentFolder.getAbsolutePath().equals(storageRoot)
                || currentFolder.getParentVFile() == null) {
            return false;
        }
        startScanFile(currentFolder.getParentVFile(), 1);
        return true;
    }

    public void finishEditMode() {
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
            new Thread(new FileListLoadTask(this, false), "CategoryLoader").start();
        } else {
            startScanFile(folder, 1, true);
        }
    }

    public void onDeleteFinished() {
        finishEditMode();
    }

    public void onPasteFinished() {
        finishEditMode();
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
}
