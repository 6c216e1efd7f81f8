/*
 * Callback contract for changes to storage drawer items, with one method for a single item and one
 * for a batch.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.adapter.StorageDrawerItem;

import java.util.LinkedList;

public abstract interface FileItemListener
{
  public abstract void onItemChanged(StorageDrawerItem item);

  public abstract void onItemsChanged(LinkedList<StorageDrawerItem> items);
}
