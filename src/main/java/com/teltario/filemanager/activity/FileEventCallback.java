package com.teltario.filemanager.activity;

/**
 * Receives a status code together with a result object.
 */
public interface FileEventCallback {

    /**
     * @param statusCode status of the event
     * @param vFile the result object
     */
    void onResult(int statusCode, Object vFile);
}
