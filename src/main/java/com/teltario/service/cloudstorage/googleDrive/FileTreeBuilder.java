/*
 * Flattens a set of Drive items, plus everything beneath any folders among them, into one
 * FileTree. buildFileTree fetches each requested item by id, then addFilesRecursive walks those
 * items depth-first. It appends one node per item and descends into folders through
 * listChildFiles, which pages through a folder's children and fetches each child. All nodes and
 * the running byte total go into the single FileTree passed down the recursion. An IOException
 * from any Drive call aborts the whole build.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class FileTreeBuilder {

	/**
	 * Returns the same doc it was given, and a null or empty list adds nothing. Paths extend the
	 * parent path, so starting from "" an item "A" becomes "/A" and its child "b" becomes "/A/b".
	 */
	private static FileTree addFilesRecursive(Drive drive, ArrayList<File> listDriveFiles, FileTree doc, String path) throws IOException {
		if (listDriveFiles != null && listDriveFiles.size() > 0) {
			for (File driveFile : listDriveFiles) {
				Log.d("DriveFileTree", "-- file expand --- " + driveFile.getTitle() + " : " + driveFile.getFileSize());
				String cloudPath = path + "/" + driveFile.getTitle();
				// A null getFileSize() counts as size 0.
				long driveFileSize = driveFile.getFileSize() == null ? 0 : driveFile.getFileSize();
				
				String mimeType = null;
				// When getDownloadUrl() is null, the first entry of getExportLinks() supplies the MIME type.
				if(driveFile.getDownloadUrl() == null && driveFile.getExportLinks() != null) {
					Map.Entry<String, String> entry = driveFile.getExportLinks().entrySet().iterator().next();
					mimeType = entry.getValue();
					Log.d("DriveFileTree", "mime : " + entry.getKey());
				} else {
					mimeType = driveFile.getDownloadUrl();
				}

				DriveFileNode node = new DriveFileNode(driveFile.getId(), cloudPath, isFolder(driveFile), mimeType);
				// The parent's node is added before its children, so a folder always comes before
				// its contents in entries.
				doc.entries.add(node);
				
				if(!isFolder(driveFile)) {
					// Only non-folder sizes are summed; a folder's weight arrives through its
					// children.
					doc.totalSize += driveFileSize;
				} else {
					// The return value is dropped because the recursive call adds straight into
					// the shared doc.
					addFilesRecursive(drive, listChildFiles(drive, driveFile.getId()), doc, cloudPath);
				}
				
			}
		}
		return doc;	
	}

	public static FileTree buildFileTree(Drive drive, MsgObj.FileObj[] objList) throws IOException {
		FileTree fileTree = new FileTree();
		
		ArrayList<File> listDriveFiles = new ArrayList<File>();
		
		for(MsgObj.FileObj fileObj : objList) {
			File file = null;
			// One request per id, in objList order, so entries follow the caller's order at the
			// top level.
			file = drive.files().get(fileObj.getFileId()).execute();
			listDriveFiles.add(file);		
		}						

		return addFilesRecursive(drive, listDriveFiles, fileTree, "");
	}

	private static ArrayList<File> listChildFiles(Drive drive, String folderId) throws IOException {
		ArrayList<File> listChildFiles = new ArrayList<File>();

		Drive.Children.List request = null;
		request = drive.children().list(folderId);

		// Keeps fetching while request.getPageToken() is non-empty after setPageToken() is fed each response's getNextPageToken();
		// every child costs one more lookup by its getId() id.
		do {
			ChildList childList = null;
			childList = request.execute();

			for (ChildReference child : childList.getItems()) {
				File file = null;
				file = drive.files().get(child.getId()).execute();
				listChildFiles.add(file);
			}
			request.setPageToken(childList.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		// Every page is gathered before returning, so a whole folder level is held in memory
		// before recursion descends into it.
		return listChildFiles;
	}

	public static boolean isFolder(File file) {
		// A null getMimeType() never counts as a folder.
		if(file.getMimeType() == null) return false;
		return "application/vnd.google-apps.folder".equals(file.getMimeType());
	}
}
