package com.teltario.service.cloudstorage.googleDrive;

/**
 * One entry of a FileTree: a Drive file or folder with its path below the copied selection.
 */
public class DriveFileNode {
	String id;
	String path;
	boolean isFolder;
	String mime;

	public DriveFileNode(String id, String path, boolean isFolder, String mime) {
		this.id = id;
		this.path = path;
		this.isFolder = isFolder;
		this.mime = mime;
	}
}
