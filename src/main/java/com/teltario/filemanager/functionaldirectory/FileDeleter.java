/*
 * Moves files into entries that FunctionalDirectoryManager builds for a given RecycleType, walks
 * directories recursively and keeps the file index in step. deleteFiles visits each file and
 * builds an entry for it. It then either moves the file through performDelete or descends through
 * deleteTree, and a nonzero status stops the walk. When a Handler is present and a destination
 * already exists, a conflict dialog is posted and its choice decides whether to keep, cancel or
 * overwrite. An apply-to-all choice is stored in userChoice and reused for later files handled by
 * the same deleter.
 */
package com.teltario.filemanager.functionaldirectory;

import android.os.Handler;
import android.os.Message;

import com.teltario.filemanager.dialog.ConflictChoice;
import com.teltario.filemanager.dialog.ConflictDialogState;
import com.teltario.filemanager.paste.CopyProgressInfo;
import com.teltario.filemanager.paste.MessageLock;
import com.teltario.filemanager.utility.UtilityException;
import com.teltario.filemanager.utility.VFile;

/**
 * A class moving files according to a {@link RecycleType}.
 */
public class FileDeleter {

    private final Handler handler;
    private final RecycleType mode;
    private FunctionalDirectoryManager manager;

    /**
     * Set only when the user ticks apply-to-all; while it is non-null, no further dialogs are
     * shown.
     */
    private ConflictChoice userChoice = null;

    FileDeleter(final RecycleType mode, final FunctionalDirectoryManager manager) {
        this(mode, manager, null);
    }

    FileDeleter(final RecycleType mode, final FunctionalDirectoryManager manager,
            final Handler handler) {
        this.handler = handler;
        this.mode = mode;
        this.manager = manager;
    }

    private CopyProgressInfo createResult(final int result) {
        final CopyProgressInfo progress = new CopyProgressInfo();
        progress.status = result;
        return progress;
    }

    /**
     * Status 0 means moved or kept, and 1 means cancelled or a failed move. Once a move is
     * attempted, deleteEntry updates the index for both sides whether or not the move succeeded.
     */
    private CopyProgressInfo performDelete(final DirectoryEntry directoryEntry, final boolean isShredder) {
        CopyProgressInfo progress = null;
        if (handler != null && directoryEntry.exists() && userChoice == null) {
            final ConflictDialogState dialogState = ConflictDialogState.newInstance(directoryEntry);
            final Message message = new Message();
            message.what = 2048;
            message.obj = dialogState;
            handler.sendMessage(message);
            // dialogState is read only after MessageLock.lock() returns.
            MessageLock.lock();

            rememberChoice(dialogState);

            if (dialogState.getChoice() == ConflictChoice.KEEP) {
                progress = createResult(0);
            } else if (dialogState.getChoice() == ConflictChoice.CANCEL) {
                progress = createResult(1);
            }
        }
        // KEEP and CANCEL end here; any other choice falls through to the move below.
        if (progress != null) {
            return progress;
        }
        // A stored apply-to-all KEEP skips every later file without moving it, even when its
        // destination is free.
        if (userChoice == ConflictChoice.KEEP) {
            progress = createResult(0);
        } else {
            progress = new CopyProgressInfo();
            progress.status = directoryEntry.restore() ? 0 : 1;
            manager.deleteEntry(directoryEntry, isShredder);
        }
        return progress;
    }

    private CopyProgressInfo deleteSingle(final VFile file, final boolean isShredder) {
        final CopyProgressInfo info = new CopyProgressInfo();
        info.status = file.delete() ? 0 : 1;
        if (info.status == 0) {
            manager.deleteFile(file, isShredder);
        }
        return info;
    }

    /**
     * An empty or unlistable directory is moved whole. Otherwise its children are processed with
     * this directory's entry as their origin. The source directory is deleted only when every
     * child succeeded and the directory has become empty; for example, a child kept after a
     * conflict leaves the directory in place.
     */
    private CopyProgressInfo deleteTree(final VFile file, final DirectoryEntry entry, final boolean isShredder) {
        CopyProgressInfo result;
        if (file.listVFiles() == null || file.listVFiles().length == 0) {
            result = performDelete(entry, isShredder);
        } else {
            result = deleteFiles(file.listVFiles(), entry, isShredder);
            if (result.status == 0 &&
                    (file.listFiles() == null
                            || file.listFiles().length == 0)) {
                result = deleteSingle(file, isShredder);
            }
        }
        return result;
    }

    /**
     * Returns instance when it is set; otherwise it returns a new deleter bound to the manager
     * singleton and without a handler, so no conflict dialogs are shown.
     */
    public static FileDeleter getInstance(final RecycleType recycleType) {
        return instance != null ? instance :
                new FileDeleter(recycleType, FunctionalDirectoryManager.getInstance());
    }

    public static FileDeleter getInstance(final RecycleType recycleType, final Handler handler) {
        return instance != null ? instance :
                new FileDeleter(
                        recycleType,
                        FunctionalDirectoryManager.getInstance(),
                        handler);
    }

    private void rememberChoice(final ConflictDialogState dialogState) {
        if (dialogState.isApplyToAll()) {
            this.userChoice = dialogState.getChoice();
        }
    }

    /**
     * Moves the given files according to the mode.
     *
     * @param files files to move
     */
    protected CopyProgressInfo deleteFiles(final VFile[] files, final DirectoryEntry origin,
            final boolean isShredder) {
        // A null or empty array gives status 1.
        if (files == null || files.length == 0) {
            return createResult(1);
        }
        // Starts at 0, so an array that holds only nulls reports success.
        CopyProgressInfo result = createResult(0);
        for (VFile file : files) {
            if (file != null) {
                if (file instanceof VFileLink) {
                    file = ((VFileLink) file).getFile();
                }
                // Permission is checked only for top-level files; children reached through a
                // directory have a non-null origin and skip it. A refusal aborts with status 2.
                if (origin == null && !manager.checkPermission(file)) {
                    return createResult(2);
                }
                result = file.isDirectory()
                        ? deleteTree(file, manager.createItem(mode, file, origin), isShredder)
                        : performDelete(manager.createItem(mode, file, origin), isShredder);
                // The first nonzero status stops the loop and is returned; otherwise the last
                // file's status is returned.
                if (result.status != 0) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Top-level entry point: starts with no origin and turns a UtilityException into status 4.
     */
    public CopyProgressInfo deleteFiles(final VFile[] files, final boolean isShredder) {
        CopyProgressInfo progress = null;
        try {
            progress = deleteFiles(files, null, isShredder);
        } catch (final UtilityException exception) {
            exception.printStackTrace();
            progress = createResult(4);
        }
        return progress;
    }

    private static FileDeleter instance = null;
}
