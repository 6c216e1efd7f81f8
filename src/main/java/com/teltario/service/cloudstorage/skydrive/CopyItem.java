package com.teltario.service.cloudstorage.skydrive;

/**
 * One item that expandFiles found for a copy: its id, its path from the copied top item, whether
 * it is a folder, its download source, name and parent id, and (files only) its size.
 */
class CopyItem {
	final String id;
	final String path;
	final boolean isFolder;
	final String source;
	final String name;
	final String parentId;
	long size;

	CopyItem(String id, String path, boolean isFolder, String source, String name, String parentId) {
		this.id = id;
		this.path = path;
		this.isFolder = isFolder;
		this.source = source;
		this.name = name;
		this.parentId = parentId;
	}

	void setSize(long size) {
		this.size = size;
	}
}
