package com.teltario.service.cloudstorage.googleDrive;

import java.util.ArrayList;

public class FileTree {
	ArrayList<DriveFileNode> entries; // not a tree, just flat list
	/**
	 * Sum of file sizes only; folders add nothing.
	 */
	public double totalSize;

	public FileTree() {
		entries = new ArrayList<DriveFileNode>();
		totalSize = 0;
	}
}
