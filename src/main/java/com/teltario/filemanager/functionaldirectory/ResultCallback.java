package com.teltario.filemanager.functionaldirectory;

/**
 * Receives a single boolean outcome, such as CapacityCheckTask's fit check.
 */
public interface ResultCallback {
    public void onResult(final boolean result);
}
