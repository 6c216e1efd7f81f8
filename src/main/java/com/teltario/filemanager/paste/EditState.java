package com.teltario.filemanager.paste;

import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * State shared by the edit operations, and the checks and deletes they have in common.
 */
public class EditState {
    /** True while a delete, hide or other edit runs; the folder watcher drops events meanwhile. */
    public static volatile boolean inProgress = false;
    /** True while a paste runs. */
    public static volatile boolean pasting = false;

    private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

    /** True when the name holds a character that a file name may not have. */
    public static boolean containsIllegalChars(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (ILLEGAL_CHARS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the files, folders with all they hold. With isShredder each file's bytes are
     * overwritten with zeros first. True when all are gone.
     */
    public static boolean deleteFiles(VFile[] files, boolean isShredder) {
        boolean allDeleted = true;
        if (files != null) {
            for (File file : files) {
                allDeleted &= delete(file, isShredder);
            }
        }
        return allDeleted;
    }

    private static boolean delete(File file, boolean isShredder) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, isShredder);
            }
        } else if (isShredder && file.isFile() && !shred(file)) {
            return false;
        }
        return file.delete() || !file.exists();
    }

    private static boolean shred(File file) {
        byte[] zeros = new byte[8192];
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            for (long left = out.length(); left > 0; left -= zeros.length) {
                out.write(zeros, 0, (int) Math.min(left, zeros.length));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
