/*
 * Turns a selection of FileObj entries into a flat list of files and folders plus the summed byte
 * size of the plain files. Folders are walked depth-first by recursion into one shared
 * ExpandedFilesInfo.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;

public class ExpandLocalFile {

	private static final boolean debug = DebugConfig.debugEnabled;

	public static ExpandedFilesInfo expandLocalFiles(FileObj[] FileList, boolean ignoreHidden) {
		File files[] = new File[FileList.length];
		for (int i = 0; i < FileList.length; i++) {
			files[i] = new File(FileList[i].getFullPath());
		}
		return collectFiles(files, new ExpandedFilesInfo(), ignoreHidden);
	}

	private static ExpandedFilesInfo collectFiles(File files[], ExpandedFilesInfo info, boolean ignoreHidden) {
		// listFiles returns null for a folder it cannot read, and this check turns that into an
		// empty step.
		if (null != files) {
			for (File file : files) {

				boolean bCheckPass = true;
				String name = file.getName();
				if (debug) {
					Log.d("ExpandLocalFile.java", "ExpandLocalFilesInfo name:" + name + " file.isDirectory():" + file.isDirectory());
				}
				// Only directories whose name starts with a dot are dropped, together with their
				// contents; hidden plain files are kept. Each folder is listed before its
				// children. Setting ignoreHidden to true stops the descent into every folder
				// rather than filtering hidden files.
				if (null != name && name.length() != 0 && file.isDirectory()) {
					if (debug) {
						Log.d("ExpandLocalFile.java", "ExpandLocalFilesInfo name.startsWith " + name.startsWith("."));
					}
					if (name.startsWith(".")) {
						bCheckPass = false;
					}
				}
				if (bCheckPass) {
					info.files.add(file);
					if (!file.isDirectory()) {
						info.totalSize += file.length();
					} else {
						if (!ignoreHidden) {
							collectFiles(file.listFiles(), info, ignoreHidden);
						}
					}
				}
			}
		}
		return info;
	}

}
