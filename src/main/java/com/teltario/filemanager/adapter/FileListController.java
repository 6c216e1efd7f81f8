/*
 * Declares a file list that callers drive through selection mode, select and deselect by position,
 * bulk selection, and an operation over source files that takes a completion callback and can be
 * cancelled. Progress and selection counts are reported as ListState values.
 */
package com.teltario.filemanager.adapter;

import com.teltario.filemanager.utility.VFile;

public interface FileListController {

    public void setSelectionMode(boolean selectionMode);

    public boolean isSelectionMode();

    public void selectItem(int position);

    public void deselectItem(int position);

    public VFile[] getSelectedFiles();

    public void clearSelection();

    public void selectAll();

    public void startOperation(VFile sources[], boolean removeFileAfterOperation, int titleId, CompletionCallback callback);

    public ListState getSelectionState();

    public ListState getState();

    public void cancel();

    public int getCount();

    public Object getItem(int position);

    public void refresh();

    public void notifyDataSetChanged();
}
