/*
 * Helpers for local files named by FileObj entries and for display names. collectFilesFromObjs
 * turns each FileObj full path into a File and walks the results depth-first. It fills one
 * FileSelection with every visited file and directory, plus the byte total of the non-directory
 * files. The other methods derive a copy name, an extension or a MIME type from a name; the MIME
 * lookups go through the platform MimeTypeMap.
 */
package com.teltario.service.cloudstorage;

import android.webkit.MimeTypeMap;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
    // With topLevelOnly set, directories are listed but not descended into.
    public static FileSelection collectFilesFromObjs(FileObj[] fileObjs, boolean topLevelOnly) {
        File[] files = new File[fileObjs.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(fileObjs[i].getFullPath());
        }
        return collectFilesRecursive(files, new FileSelection(), topLevelOnly);
    }

    /**
     * Adds each entry before descending into it, so a directory always precedes its contents. A
     * null array, as listFiles returns for an unreadable directory, adds nothing. Directories add
     * no bytes themselves.
     */
    private static FileSelection collectFilesRecursive(File[] files, FileSelection results,
            boolean topLevelOnly) {
        if (files != null) {
            for (File file : files) {
                results.files.add(file);
                if (!file.isDirectory()) {
                   results.totalSize += file.length();
                } else if (!topLevelOnly) {
                    collectFilesRecursive(file.listFiles(), results, false);
                }
            }
        }
        return results;
    }
    
    public static String getMimeType(File file) {
        String mimeType = null;
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file));
        }
        return mimeType;
    }
    
    // Appends "(1)" to the base name, or raises an existing "(n)" counter, keeping the extension.
    public static String makeCopyName(String displayName) {
        int index = displayName.lastIndexOf('.');
        // A dot before the last separator belongs to a folder name. So "a.b/c" gets no extension,
        // and the whole string is treated as the base name.
        if (index < displayName.lastIndexOf(File.separatorChar)) {
            index = -1;
        }

        String name = (index >= 0) ? displayName.substring(0, index) : displayName;
        String ext = (index >= 0) ? displayName.substring(index) : "";

        // Only a trailing positive counter matches. "report(2).txt" becomes "report(3).txt", while
        // "x(0)" does not match and becomes "x(0)(1)". A counter beyond int range makes parseInt
        // throw.
        Pattern p = Pattern.compile("(.*\\()([1-9][0-9]*)(\\))$");
        Matcher m = p.matcher(name);
        if (m.find()) {
            int num = Integer.parseInt(m.group(2));
            String newName = m.replaceAll("$1" + Integer.toString(++num) + "$3");
            return newName + ext;
        } else {
            return name + "(1)" + ext;
        }
    }
    
    public static String getExtension(File f) {
        String ext = "";
        int i = 0;
        int lastDot = 0;
        if (!f.isDirectory()) {
            lastDot = f.getName().lastIndexOf('.');
            if (lastDot < 0) {
                return ext;
            }
            i = lastDot + 1;
        }
        return f.getName().substring(i);
    }

    public static String getMimeTypeFromName(String name) {
        String mimeTypeFromName = "";
        String extension = "";
        int lastDot = 0;
        
        if (name == null) {
           return mimeTypeFromName;
        }
        
        lastDot = name.lastIndexOf('.');
        if (lastDot < 0) {
            return mimeTypeFromName;
        }
        // Null and dotless names get an empty string, but this lookup returns null when
        // MimeTypeMap knows no type for the lowercased extension, so callers can receive either
        // value.
        extension = name.substring(lastDot + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
