/*
 * Turns messages posted by the file loaders and by copy, delete and hide work into UI updates on
 * the owning FileListFragment, on the looper of the thread that built it. Message 20 swaps in a
 * freshly loaded list. Delete and hide completions clean MediaStore entries and reload whatever
 * view is current. Paste messages drive the progress dialog found by tag and the notification, and
 * several codes forward a FileListing to the cloud-storage service. The paste counters totalSize,
 * copiedSize and lastPercent persist across messages, so message 2 has to arrive before messages 3
 * and 4 of the same paste to reset them.
 */
package com.teltario.filemanager.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.R;
import com.teltario.filemanager.dialog.HideProgressDialog;
import com.teltario.filemanager.dialog.PasteDialogFragment;
import com.teltario.filemanager.paste.CopyProgressInfo;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.paste.FilePair;
import com.teltario.filemanager.paste.PasteResult;
import com.teltario.filemanager.provider.MediaStoreHelper;
import com.teltario.filemanager.utility.AppSettings;
import com.teltario.filemanager.utility.DeleteFilesTask;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.dialog.RemotePasteDialogFragment;
import com.teltario.remote.utility.FileListing;
import com.teltario.remote.utility.FileManagerProvider;
import com.teltario.remote.utility.RemoteVFile;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;

import org.apache.commons.io.FilenameUtils;

class FileListHandler extends Handler {
    final FileListFragment fragment;

    /**
     * remoteMessage, files and sourceFile are overwritten by each remote-copy message and read
     * only inside the case that set them.
     */
    private FileListing remoteMessage;
    private VFile files[];
    private VFile sourceFile;
    /**
     * Byte total of the current paste, set from message 2 and possibly recomputed by message 4.
     * Every percentage divides by it, and a zero total yields 0 percent instead of a division.
     */
    private double totalSize;
    /**
     * Bytes of the files already finished in the current paste, summed by message 3. Message 4
     * adds the in-progress file's bytes only for display and never stores them here.
     */
    private double copiedSize;

    /**
     * Last percentage pushed to the local paste dialog. Message 2 sets it to -1 so that the
     * following update to 0 is not skipped as a repeat.
     */
    public int lastPercent;

    FileListHandler(FileListFragment f) {
        super();
        fragment = f;
    }

    /**
     * Picks the reload path for the current screen. A category list reloads in place; otherwise a
     * selected category is shown again through the activity; otherwise the current folder is
     * rescanned.
     */
    private void refreshList() {
        if (fragment.isCategoryList()) {
            fragment.reloadCategoryList(fragment.currentFolder, fragment.activity.isCategorySelected());
        } else if (fragment.activity.isCategorySelected()) {
            ((FileManagerActivity) fragment.getActivity()).showCategory(fragment.activity.getSelectedCategory());
        } else {
            fragment.startScanFile(fragment.currentFolder, 1, true);
        }
    }

    /**
     * Drops each file's MediaStore row by path. It is called after a successful delete or hide,
     * and for the file set carried by message 112.
     */
    private void removeFromMediaStore(VFile[] files) {
        for (VFile file : files) {
            MediaStoreHelper.deleteEntry(fragment.activity.getContentResolver(), file.getPath());
        }
    }

    /**
     * Does nothing when no remote paste dialog is attached under its tag.
     */
    public void updateRemotePasteState(int state) {
        RemotePasteDialogFragment dialog = (RemotePasteDialogFragment)fragment.getFragmentManager().findFragmentByTag("RemoteFilePasteDialogFramgment");
        if (dialog != null) {
            dialog.updateState(state);
        }
    }

    /**
     * Pushes to the local paste dialog only when the percentage differs from lastPercent, so many
     * byte-level updates within one percent cost nothing. lastPercent changes only when a dialog
     * is found, so a dialog that appears later still receives the next value. Example: 50 after 49
     * is pushed, 50 after 50 is skipped.
     */
    public void updatePasteProgress(int progress, double copiedSize) {
        if (null != fragment.getFragmentManager()) {
            PasteDialogFragment dialog = (PasteDialogFragment) fragment.getFragmentManager().findFragmentByTag("PasteDialogFragment");
            if (lastPercent != progress) {
                if (dialog != null) {
                    lastPercent = progress;
                    dialog.updateProgress(lastPercent, copiedSize, totalSize);
                }
            }
        }
    }

    /**
     * Unlike updatePasteProgress, this pushes every value without deduplication and leaves
     * lastPercent unchanged; message 9 uses it.
     */
    public void updatePasteDialog(int progress, double current, double total) {
        if (null != fragment.getFragmentManager()) {
            PasteDialogFragment dialog = (PasteDialogFragment) fragment.getFragmentManager().findFragmentByTag("PasteDialogFragment");
            if (null != dialog) {
                dialog.updateProgress(progress, current, total);
            }
        }
    }

    /**
     * Also passes the file index, so the remote dialog can show which file of the batch is
     * copying; message 111 feeds it.
     */
    public void updateRemoteProgress(int fileNumber, int progress, double current, double total) {
        RemotePasteDialogFragment dialog = (RemotePasteDialogFragment)fragment.getFragmentManager().findFragmentByTag("RemoteFilePasteDialogFramgment");
        if (null != dialog) {
            dialog.updateProgress(fileNumber, progress, current, total);
        }
    }

    /**
     * Same as updatePasteDialog but for the dialog tagged preview_process_dialog, fed by message
     * 114.
     */
    public void updatePreviewProgress(int progress, double current, double total) {
        if (null != fragment.getFragmentManager()) {
            PasteDialogFragment dialog = (PasteDialogFragment) fragment.getFragmentManager().findFragmentByTag("preview_process_dialog");
            if (null != dialog) {
                dialog.updateProgress(progress, current, total);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Delete finished: arg1 == 1 marks success and obj holds the deleted files. The
            // optional DeleteFilesTask runs whatever the outcome, while MediaStore cleanup happens
            // only on success with a non-null array.
            case 0: {
                Log.d("FileListFragment", "handleMessage: MSG_DELET_COMPLETE");
                boolean success = 1 == msg.arg1;
                VFile[] files = (VFile[]) msg.obj;
                if (FileManagerActivity.updateDeleteFilesEnabled) {
                    Log.i("FileListFragment","Start UpdateDeleteFilesTask from FileList");
                    (new DeleteFilesTask(fragment.activity, files, null, 1)).execute(new VFile[0]);
                }
                if (success && files != null) {
                    removeFromMediaStore(files);
                }
                // Cleared before the activity check, so the edit flag is released even when the
                // fragment is detached and no UI is refreshed.
                EditState.inProgress = false;
                if (fragment.getActivity() != null) {
                    fragment.onDeleteFinished();
                    SearchResultFragment searchResultFragment = (SearchResultFragment)(fragment.activity.getFragmentManager().findFragmentById(R.id.searchlist));
                    if (searchResultFragment != null) {
                        searchResultFragment.updateResults(false);
                    }
                    refreshList();
                    // -1 is Activity.RESULT_OK, reported to whoever started the activity.
                    fragment.getActivity().setResult(-1);
                }
                break;
            }
            case 1: {
                Log.d("FileListFragment", "handleMessage: MSG_PASTE_COMPLETE");
                boolean success = 1 == msg.arg1;
                PasteResult pasteInfo = (PasteResult) msg.obj;
                // After a successful copy, but not a move, each pasted file gets a MediaStore
                // entry at targetPath joined with its name. For example, FilenameUtils.concat
                // turns /sdcard/Pictures and a.jpg into /sdcard/Pictures/a.jpg.
                if (success && pasteInfo.files != null && pasteInfo.isCopy) {
                    VFile[] pastedFiles = pasteInfo.files;
                    for (VFile file : pastedFiles) {
                        MediaStoreHelper.insertCopiedEntry(fragment.activity.getContentResolver(),
                                file.getPath(), file.getName(),
                                FilenameUtils.concat(pasteInfo.targetPath, file.getName()));
                    }
                }
                // A null FragmentManager means the fragment is detached, so the rescan and paste
                // cleanup are skipped.
                if (null != fragment.getFragmentManager()) {
                    fragment.startScanFile(fragment.currentFolder, 1, true);
                    fragment.onPasteFinished();
                    AppSettings.clearPasteNotification(fragment.getActivity());
                }
                break;
            }
            case 2: {
                Log.d("FileListFragment", "handleMessage: MSG_PASTE_INIT");
                // Paste start. If the activity holds its own paste dialog that is showing and is
                // not the one attached under the tag, that dialog is dismissed so only one
                // progress dialog stays visible. The counters are then reset from the Long byte
                // total in obj.
                PasteDialogFragment dialog =(PasteDialogFragment) fragment.getFragmentManager().findFragmentByTag("PasteDialogFragment");
                PasteDialogFragment localPasteDialog = ((FileManagerActivity)fragment.getActivity()).getPasteDialog();
                if (localPasteDialog != null && !localPasteDialog.equals(dialog) &&
                        localPasteDialog.getDialog() != null && localPasteDialog.getDialog().isShowing()){
                    localPasteDialog.dismissAllowingStateLoss();
                }
                totalSize = (Long) msg.obj;
                copiedSize = 0;
                lastPercent = -1;
                // Forces an initial 0 percent onto the dialog. This works because lastPercent was
                // just set to -1.
                updatePasteProgress(0, 0);
                break;
            }
            case 3: {
                // One file finished, so its bytes join copiedSize. Example: with totalSize 4000
                // and two 1000-byte files done, copiedSize is 2000 and the dialog shows 50.
                CopyProgressInfo doneInfo = (CopyProgressInfo) msg.obj;
                copiedSize += doneInfo.copiedBytes;
                int percentage = (totalSize != 0) ? (int) (copiedSize * 100 / totalSize) : 0;
                updatePasteProgress(percentage, copiedSize);
                break;
            }
            case 4: {
                CopyProgressInfo progressInfo = (CopyProgressInfo) msg.obj;
                // Progress within a file. If finished plus current bytes already exceed the stored
                // total and the paste sources are not type 3, the total is recomputed from the
                // paste source files before the percentage is taken.
                if (totalSize < copiedSize + progressInfo.copiedBytes &&
                        fragment.pasteSource.getFiles() != null && 3 != fragment.pasteSource.getFiles()[0].getVFileType()) {
                    totalSize = FileSizeFormatter.getTotalSize(fragment.pasteSource.getFiles());
                }
                int percentage = (totalSize != 0) ? (int) ((copiedSize + progressInfo.copiedBytes) * 100 / totalSize) : 0;
                updatePasteProgress(percentage, (copiedSize + progressInfo.copiedBytes));
                // The notification gets whole kilobytes by truncation, e.g. 1536500 bytes becomes
                // 1500.
                int totalKb = (int) (totalSize / 1024);
                int copiedKb = (int) ((copiedSize + progressInfo.copiedBytes) / 1024);
                AppSettings.updatePasteNotification(progressInfo.fileName, totalKb, copiedKb, fragment.getActivity());
                break;
            }
            case 5: {
                FilePair result = (FilePair) msg.obj;
                // Hands the FilePair from obj to the fragment's dialog 7.
                fragment.displayDialog(7, result);
                break;
            }
            case 6: {
                // Forwards a copy request to the cloud service. When the parent is type 3, it is
                // cast to RemoteVFile and its storage name and type go with the request, with
                // getSubFolderFound passed as the search flag. Otherwise only the parent's
                // absolute path is sent, as a local action.
                remoteMessage = (FileListing) msg.obj;
                boolean isSearch = remoteMessage.getSubFolderFound();
                files = remoteMessage.files;
                sourceFile = remoteMessage.parent;
                if (sourceFile.getVFileType() == 3) {
                    int remoteType = ((RemoteVFile) sourceFile).getStorageType();
                    String action = remoteMessage.path;
                    FileManagerProvider.getInstance(fragment.getActivity()).sendRemoteAction(
                            ((RemoteVFile) sourceFile).getStorageName(),
                            files, (RemoteVFile) sourceFile, remoteType, CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_TO_REMOTE, action, isSearch);
                } else {
                    FileManagerProvider.getInstance(fragment.getActivity()).sendLocalAction(files, sourceFile.getAbsolutePath(), CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_TO_REMOTE);
                }
                break;
            }
            case 7: {
                // Same forwarding, but keyed on the first file instead of the parent: a type 3
                // first file is treated as a RemoteVFile whose storage goes with the request.
                // Otherwise a local action with the parent's path is sent. files must hold at
                // least one entry, because files[0] is read first.
                remoteMessage = (FileListing) msg.obj;
                files = remoteMessage.files;
                sourceFile = remoteMessage.parent; // in local file.getAbsolutePath()
                int remoteType = -1;
                if (files[0].getVFileType() == 3) {
                    if (files != null && files.length > 0) {
                        remoteType = ((RemoteVFile) files[0]).getStorageType();
                    } else {
                        Log.w("FileListFragment", "send MSG_COPY_REMOTE_TO_LOCAL but cannot get msgobj type");
                    }
                    String action = remoteMessage.path;
                    Log.v("Taylor", "MSG_COPY_REMOTE_TO_LOCAL action: " + action);
                    FileManagerProvider.getInstance(fragment.getActivity()).sendRemoteAction(
                            ((RemoteVFile) files[0]).getStorageName(),
                            files, sourceFile, remoteType, CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE, action, false);
                } else {
                    FileManagerProvider.getInstance(fragment.getActivity()).sendLocalAction(files, sourceFile.getAbsolutePath(), CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_FROM_REMOTE);
                }
                break;
            }
            case 8: {
                VFile startFile = (VFile) msg.obj;
                fragment.displayDialog(18, startFile);
                break;
            }
            case 9: {
                CopyProgressInfo refreshInfo = (CopyProgressInfo) msg.obj;
                int percentage = (refreshInfo.total == 0) ? 0 : (int) (refreshInfo.current * 100 / refreshInfo.total);
                updatePasteDialog(percentage, refreshInfo.current, refreshInfo.total);
                break;
            }
            case 10: {
                // Forwards only when the first file is type 3; any other file type is dropped,
                // with no local fallback.
                remoteMessage = (FileListing) msg.obj;
                files = remoteMessage.files;
                sourceFile = remoteMessage.parent;
                int remoteType = -1;
                if (files[0].getVFileType() == 3) {
                    if (files != null && files.length > 0) {
                        remoteType = ((RemoteVFile) files[0]).getStorageType();
                    } else {
                        Log.w("FileListFragment", "send MSG_COPY_REMOTE_TO_REMOTE but cannot get msgobj type");
                    }
                    String action = remoteMessage.path;
                    Log.v("Taylor", "MSG_COPY_REMOTE_TO_REMOTE action: " + action);
                    FileManagerProvider.getInstance(fragment.getActivity()).sendRemoteAction(
                            ((RemoteVFile) files[0]).getStorageName(),
                            files, sourceFile, remoteType, CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_UPDATE_REMOTE, action, false);
                }
                break;
            }
            case 11: {
                // Same shape as message 10, with the request code for copying to another remote
                // storage.
                remoteMessage = (FileListing) msg.obj;
                files = remoteMessage.files;
                sourceFile = remoteMessage.parent;
                int remoteType = -1;
                if (files[0].getVFileType() == 3) {
                    if (files != null && files.length > 0) {
                        remoteType = ((RemoteVFile) files[0]).getStorageType();
                    } else {
                        Log.w("FileListFragment", "send MSG_COPY_REMOTE_TO_REMOTE but cannot get msgobj type");
                    }
                    String action = remoteMessage.path;
                    Log.v("riley_park", "MSG_COPY_REMOTE_TO_OTHER_REMOTE action: " + action);
                    FileManagerProvider.getInstance(fragment.getActivity()).sendRemoteAction(
                            ((RemoteVFile) files[0]).getStorageName(),
                            files, sourceFile, remoteType, CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_REMOTE_OTHER_REMOTE, action, false);
                }
                break;
            }
            case 14: {
                // Same shape as message 10, with request code 1115.
                remoteMessage = (FileListing) msg.obj;
                files = remoteMessage.files;
                sourceFile = remoteMessage.parent;
                int remoteType = -1;
                if (files[0].getVFileType() == 3) {
                    if (files != null && files.length > 0) {
                        remoteType = ((RemoteVFile) files[0]).getStorageType();
                    } else {
                        Log.w("FileListFragment", "send MSG_COPY_REMOTE_TO_REMOTE but cannot get msgobj type");
                    }
                    String action = remoteMessage.path;
                    Log.v("Taylor", "MSG_COPY_REMOTE_TO_REMOTE action: " + action);
                    FileManagerProvider.getInstance(fragment.getActivity()).sendRemoteAction(
                            ((RemoteVFile) files[0]).getStorageName(),
                            files, sourceFile, remoteType, 1115, action, false);
                }
                break;
            }
            case 15: {
                // Keyed on the parent rather than the first file: only a type 3 parent is
                // forwarded, with request code 1116 and the parent's storage.
                remoteMessage = (FileListing) msg.obj;
                files = remoteMessage.files;
                sourceFile = remoteMessage.parent;
                int remoteType = -1;
                if (sourceFile.getVFileType() == 3) {
                    if (sourceFile != null) {
                        remoteType = ((RemoteVFile) sourceFile).getStorageType();
                    } else {
                        Log.w("FileListFragment", "send MSG_COPY_REMOTE_TO_REMOTE but cannot get msgobj type");
                    }
                    String action = remoteMessage.path;
                    Log.v("riley_park", "MSG_COPY_SAMB_TO_CLOUD action: " + action);
                    FileManagerProvider.getInstance(fragment.getActivity()).sendRemoteAction(
                            ((RemoteVFile) sourceFile).getStorageName(),
                            files, sourceFile, remoteType, 1116, action, false);
                }
                break;
            }
            case 16: {
                // Same shape as message 10, with request code 1117; files whose first entry is not
                // type 3 are dropped.
                remoteMessage = (FileListing) msg.obj;
                files = remoteMessage.files;
                sourceFile = remoteMessage.parent;
                int remoteType = -1;
                if (files[0].getVFileType() == 3) {
                    if (files != null && files.length > 0) {
                        remoteType = ((RemoteVFile) files[0]).getStorageType();
                    } else {
                        Log.w("FileListFragment", "send MSG_COPY_CLOUD_TO_SAMB but cannot get msgobj type");
                    }
                    String action = remoteMessage.path;
                    Log.v("riley_park", "MSG_COPY_CLOUD_TO_SAMB action: " + action);
                    FileManagerProvider.getInstance(fragment.getActivity()).sendRemoteAction(
                            ((RemoteVFile) files[0]).getStorageName(),
                            files, sourceFile, remoteType, 1117, action, false);
                }
                break;
            }
            case 20: {
                // Result of the loader runnables: obj replaces the list, and arg1 == 1 afterwards
                // reselects the activity's category.
                fragment.updateFileList((VFile[]) msg.obj);
                if (msg.arg1 == 1) {
                    ((FileManagerActivity) fragment.getActivity()).showCategory(fragment.activity.getSelectedCategory());
                }
                break;
            }
            case 111: {
                CopyProgressInfo progressInfo = (CopyProgressInfo) msg.obj;
                // Remote copy progress. While the reported file is incomplete, the sources are not
                // type 3 and fileIndex is within the source array, the copied size is replaced by
                // the size FileSizeFormatter reports for that source file. The remote dialog is
                // then updated.
                if (progressInfo.fileCopiedSize < progressInfo.fileTotalSize &&
                        fragment.pasteSource.getFiles() != null &&
                        3 != fragment.pasteSource.getFiles()[0].getVFileType() &&
                        progressInfo.fileIndex < fragment.pasteSource.getFiles().length) {
                    progressInfo.fileCopiedSize = FileSizeFormatter.getSizeInfo(fragment.pasteSource.getFiles()[progressInfo.fileIndex]).size;
                }
                updateRemoteProgress(progressInfo.fileIndex, progressInfo.progress, progressInfo.fileCopiedSize, progressInfo.fileTotalSize);
                break;
            }
            case 112: {
                CopyProgressInfo progressInfo = (CopyProgressInfo) msg.obj;
                // Removes obj's file set from MediaStore without checking any success flag.
                removeFromMediaStore(progressInfo.files);
                break;
            }
            case 113: {
                // Ends the activity's current action: action 13 goes through finishCurrentAction,
                // action 6 through onPasteFinished, and any other value is ignored.
                if (FileManagerActivity.currentAction == 13) {
                    fragment.finishCurrentAction();
                } else if (FileManagerActivity.currentAction == 6) {
                    fragment.onPasteFinished();
                }
                break;
            }
            case 114: {
                CopyProgressInfo progressInfo = (CopyProgressInfo) msg.obj;
                // A zero total gives 0 percent; otherwise, for example, 3 of 12 gives 25.
                int percentage = (progressInfo.total == 0) ? 0 : (int) (progressInfo.current * 100 / progressInfo.total);
                updatePreviewProgress(percentage, progressInfo.current, progressInfo.total);
                break;
            }
            case 400: {
                // Hide finished: same cleanup as delete, plus dismissing the hide progress dialog.
                // The options menu is rebuilt only while the fragment is visible, and search
                // results are reloaded rather than updated.
                Log.d("FileListFragment", "handleMessage: MSG_HIDE_COMPLETE");
                boolean success = 1 == msg.arg1;
                VFile[] files = (VFile[]) msg.obj;
                if (FileManagerActivity.updateDeleteFilesEnabled) {
                    Log.i("FileListFragment","Start UpdateDeleteFilesTask from FileList");
                    (new DeleteFilesTask(fragment.activity, files, null, 1)).execute(new VFile[0]);
                }
                if (success && files != null) {
                    removeFromMediaStore(files);
                }
                EditState.inProgress = false;
                if (fragment.getActivity() != null) {
                    HideProgressDialog.dismissDialog(fragment.getActivity());
                    fragment.onHideFinished();
                    if (fragment.isVisible())
                        fragment.getActivity().invalidateOptionsMenu();

                    SearchResultFragment searchResultFragment = (SearchResultFragment)(fragment.activity.getFragmentManager().findFragmentById(R.id.searchlist));
                    if (searchResultFragment != null) {
                        searchResultFragment.reloadResults();
                    }
                    refreshList();
                    fragment.getActivity().setResult(-1);
                }
                break;
            }
            case 200: {
                Log.d("FileListFragment", "handleMessage: MSG_LOAD_FINISHED_COMPLETE");
                fragment.onLoadComplete();
                break;
            }
            case 10001: {
                VFile pFile = (VFile) msg.obj;
                // The property dialog is refreshed only while the fragment is attached.
                if (fragment.getActivity() != null)
                    ((FileManagerActivity)fragment.getActivity()).updatePropertyDialog(pFile);
                break;
            }
            default:
        }
    }
}
