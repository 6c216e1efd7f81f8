/*
 * Reports a finished task's integer result code to its owner.
 */
package com.teltario.service.cloudstorage.dataprovider;

public interface ResultCallback {
    void onTaskFinished(int resultCode);
}
