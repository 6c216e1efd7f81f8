/*
 * Mutable value with an index, a total and an active flag, returned by FileListController.
 */
package com.teltario.filemanager.adapter;

public class ListState {

    public int index;
    public int total;
    public boolean active;
}
