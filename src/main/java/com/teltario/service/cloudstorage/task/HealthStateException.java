/*
 * Checked exception pairing a message with the UploadTask it concerns.
 */
package com.teltario.service.cloudstorage.task;

class HealthStateException extends Exception {
    final UploadTask error;

    public HealthStateException(UploadTask task, String message) {
        super(message);
        this.error = task;
    }
}
