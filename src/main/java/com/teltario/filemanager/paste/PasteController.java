package com.teltario.filemanager.paste;

import android.content.Context;
import android.os.Handler;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerApplication;
import com.teltario.filemanager.dialog.ConflictChoice;
import com.teltario.filemanager.functionaldirectory.FileDeleter;
import com.teltario.filemanager.functionaldirectory.RecycleType;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.ToastUtils;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

/**
 * Copies or moves files into a folder on a worker thread and reports to the list's handler:
 * 2 starting (obj the total bytes), 4 progress within a file (CopyProgressInfo.copiedBytes),
 * 3 a file done (its bytes), 5 a name clash (obj a FilePair; the worker waits in MessageLock until
 * the answer comes through answer()), 1 finished (arg1 1 on success, obj a PasteResult).
 * A move renames where it can, and otherwise copies and then deletes the source.
 */
public class PasteController implements Runnable {

    private static volatile boolean cancelled;
    private static volatile ConflictChoice answer;
    private static volatile boolean answerForAll;

    private final Context context;
    private final Handler handler;
    private final VFile[] files;
    private final VFile target;
    private final boolean isCopy;
    private final byte[] buffer = new byte[64 * 1024];
    /** The answer given "for all", used for the clashes that follow. */
    private ConflictChoice remembered;
    private boolean failed;

    private PasteController(Context context, Handler handler, VFile[] files, VFile target, boolean isCopy) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.files = files;
        this.target = target;
        this.isCopy = isCopy;
    }

    public static void paste(Context context, Handler handler, VFile[] files, VFile target, boolean isCopy) {
        cancelled = false;
        EditState.pasting = true;
        new Thread(new PasteController(context, handler, files, target, isCopy), "PasteThread").start();
    }

    private static Context preparedContext;
    private static Handler preparedHandler;
    private static boolean preparedCopy;

    /** Sets where a later paste(files, target) reports to, and whether it copies or moves. */
    public static void prepare(Context context, Handler handler, boolean isCopy) {
        preparedContext = context;
        preparedHandler = handler;
        preparedCopy = isCopy;
    }

    /** Copies or moves the files into target as set by prepare. */
    public static void paste(VFile[] files, VFile target) {
        paste(preparedContext, preparedHandler, files, target, preparedCopy);
    }

    /**
     * Moves items of the recycle bin or the hidden zone back to their former paths on a worker
     * thread; a clash asks through the handler (2048). Then sends 115 (arg1 1 when all went back,
     * obj the files).
     */
    public static void restore(final VFile[] files, final Handler handler) {
        EditState.inProgress = true;
        new Thread(new Runnable() {
            public void run() {
                CopyProgressInfo result = FileDeleter.getInstance(RecycleType.ORIGINAL_PATH, handler).deleteFiles(files, false);
                EditState.inProgress = false;
                handler.obtainMessage(115, result.status == 0 ? 1 : 0, 0, files).sendToTarget();
            }
        }, "RestoreThread").start();
    }

    public static void cancelPaste() {
        cancelled = true;
    }

    /** The user's answer to a name clash; the waiting worker goes on. */
    public static void answer(ConflictChoice choice, boolean forAll) {
        answer = choice;
        answerForAll = forAll;
    }

    @Override
    public void run() {
        // The paste stops when its target goes away with its storage.
        MountObserver mountObserver = new MountObserver(target);
        Observable storage = ((FileManagerApplication) context).getStorageStateObservable();
        storage.addObserver(mountObserver);
        handler.obtainMessage(2, Long.valueOf(FileSizeFormatter.getTotalSize(files))).sendToTarget();
        for (VFile file : files) {
            if (cancelled) {
                break;
            }
            if (!pasteFile(file, new File(target, file.getName())) && !cancelled) {
                failed = true;
            }
        }
        EditState.pasting = false;
        storage.deleteObserver(mountObserver);
        if (failed) {
            handler.post(new Runnable() {
                public void run() {
                    ToastUtils.show(context, R.string.paste_fail);
                }
            });
        }
        PasteResult result = new PasteResult();
        result.files = files;
        result.isCopy = isCopy;
        result.targetPath = target.getAbsolutePath();
        handler.obtainMessage(1, failed || cancelled ? 0 : 1, 0, result).sendToTarget();
    }

    private boolean pasteFile(VFile source, File destination) {
        String sourcePath = source.getAbsolutePath();
        if (destination.getAbsolutePath().equals(sourcePath)) {
            // Pasted where it already is: nothing to do.
            sendDone(source.getName(), FileSizeFormatter.getSizeInfo(source).size);
            return true;
        }
        if (destination.getAbsolutePath().startsWith(sourcePath + "/")) {
            // A folder can't go into itself.
            return false;
        }
        if (destination.exists()) {
            ConflictChoice choice = remembered;
            if (choice == null) {
                answer = null;
                handler.obtainMessage(5, new FilePair(source, destination)).sendToTarget();
                MessageLock.lock();
                choice = answer;
                if (answerForAll) {
                    remembered = choice;
                }
            }
            if (choice == ConflictChoice.KEEP) {
                sendDone(source.getName(), FileSizeFormatter.getSizeInfo(source).size);
                return true;
            }
            if (choice != ConflictChoice.REPLACE) {
                cancelled = true;
                return true;
            }
            if (!EditState.deleteFiles(new VFile[] {new VFile(destination)}, false)) {
                return false;
            }
        }
        if (!isCopy && source.renameTo(destination)) {
            sendDone(source.getName(), FileSizeFormatter.getSizeInfo(new VFile(destination)).size);
            return true;
        }
        boolean copied = copy(source, destination);
        if (copied && !isCopy) {
            copied = EditState.deleteFiles(new VFile[] {source}, false);
        }
        return copied;
    }

    private boolean copy(File source, File destination) {
        if (source.isDirectory()) {
            boolean ok = destination.isDirectory() || destination.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (cancelled) {
                        return false;
                    }
                    ok &= copy(child, new File(destination, child.getName()));
                }
            }
            return ok;
        }
        long copied = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            for (int read; (read = in.read(buffer)) > 0; ) {
                if (cancelled) {
                    break;
                }
                out.write(buffer, 0, read);
                copied += read;
                CopyProgressInfo progress = new CopyProgressInfo();
                progress.copiedBytes = copied;
                progress.fileName = source.getName();
                handler.obtainMessage(4, progress).sendToTarget();
            }
        } catch (IOException e) {
            e.printStackTrace();
            destination.delete();
            return false;
        }
        if (cancelled) {
            destination.delete();
            return false;
        }
        sendDone(source.getName(), copied);
        return true;
    }

    private void sendDone(String name, long bytes) {
        CopyProgressInfo done = new CopyProgressInfo();
        done.copiedBytes = bytes;
        done.fileName = name;
        handler.obtainMessage(3, done).sendToTarget();
    }
}
