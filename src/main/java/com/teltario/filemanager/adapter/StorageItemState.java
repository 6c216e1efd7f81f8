package com.teltario.filemanager.adapter;

/**
 * Plain mutable holder of index, type and checked, with no logic.
 */
public class StorageItemState {
	public int index;
	public int type;
	public boolean checked;

}
