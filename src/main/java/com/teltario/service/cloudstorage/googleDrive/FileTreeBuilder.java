package com.teltario.service.cloudstorage.googleDrive;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.util.ArrayList;
import java.util.Map;

public class FileTreeBuilder {

	/**
	 * Walks depth first: each folder's children follow it right away, so "/A" comes before "/A/b".
	 */
	private static FileTree addFilesRecursive(com.google.a.b.a.a_2 drive, ArrayList<com.google.a.b.a.a.j> listDriveFiles, FileTree doc, String path) {
		if (listDriveFiles != null && listDriveFiles.size() > 0) {
			for (com.google.a.b.a.a.j driveFile : listDriveFiles) {
				Log.d("DriveFileTree", "-- file expand --- " + driveFile.o() + " : " + driveFile.h());
				String cloudPath = path + "/" + driveFile.o();
				// A null h() counts as size 0.
				long driveFileSize = driveFile.h() == null ? 0 : driveFile.h();
				
				String mimeType = null;
				// When b() is null, the first entry of c() supplies the MIME type.
				if(driveFile.b() == null && driveFile.c() != null) {
					Map.Entry<String, String> entry = driveFile.c().entrySet().iterator().next();
					mimeType = entry.getValue();
					Log.d("DriveFileTree", "mime : " + entry.getKey());
				} else {
					mimeType = driveFile.b();
				}

				DriveFileNode node = new DriveFileNode(driveFile.i(), cloudPath, isFolder(driveFile), mimeType);
				doc.entries.add(node);
				
				// Only non-folders add to totalSize; a folder adds its children instead.
				if(!isFolder(driveFile)) {
					doc.totalSize += driveFileSize;
				} else {
					addFilesRecursive(drive, listChildFiles(drive, driveFile.i()), doc, cloudPath);
				}
				
			}
		}
		return doc;	
	}

	/**
	 * One lookup per id, in objList order; an empty array yields an empty tree with totalSize 0.
	 */
	public static FileTree buildFileTree(com.google.a.b.a.a_2 drive, MsgObj.FileObj[] objList) {
		FileTree fileTree = new FileTree();
		
		ArrayList<com.google.a.b.a.a.j> listDriveFiles = new ArrayList<com.google.a.b.a.a.j>();
		
		for(MsgObj.FileObj fileObj : objList) {
			com.google.a.b.a.a.j file = null;
			file = drive.k().a(fileObj.getFileId()).e();
			listDriveFiles.add(file);		
		}						

		// Paths start at "" so top-level entries look like "/name".
		return addFilesRecursive(drive, listDriveFiles, fileTree, "");
	}

	private static ArrayList<com.google.a.b.a.a.j> listChildFiles(com.google.a.b.a.a_2 drive, String folderId) {
		ArrayList<com.google.a.b.a.a.j> listChildFiles = new ArrayList<com.google.a.b.a.a.j>();

		com.google.a.b.a.f_2 request = null;
		request = drive.j().a(folderId);

		// Keeps fetching while request.h() is non-empty after c() is fed each response's b();
		// every child costs one more lookup by its a() id.
		do {
			com.google.a.b.a.a.h childList = null;
			childList = request.e();

			for (com.google.a.b.a.a.i child : childList.a()) {
				com.google.a.b.a.a.j file = null;
				file = drive.k().a(child.a()).e();
				listChildFiles.add(file);
			}
			request.c(childList.b());
		} while (request.h() != null && request.h().length() > 0);
		return listChildFiles;
	}

	public static boolean isFolder(com.google.a.b.a.a.j file) {
		// A null k() never counts as a folder.
		if(file.k() == null) return false;
		return "application/vnd.google-apps.folder".equals(file.k());
	}
}
