/*
 * Checked exception that carries a message and the CopyFilesTask it concerns.
 */
package com.teltario.service.cloudstorage.task;

class TaskException extends Exception {

    final CopyFilesTask task;

    public TaskException(CopyFilesTask copyfilestask, String s) {
        super(s);
        task = copyfilestask;
    }
}
