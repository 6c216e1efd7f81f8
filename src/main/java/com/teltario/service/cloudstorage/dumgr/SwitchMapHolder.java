/*
 * Maps each MediaHttpUploader.UploadState constant, by ordinal, to a fixed number from 1 to 6 for
 * use in switch statements. The array is sized from values(), so any constant not listed keeps 0.
 * Each assignment sits in its own try block catching NoSuchFieldError, so a constant missing from
 * the library at run time leaves its slot at 0 and the others still get filled.
 */
package com.teltario.service.cloudstorage.dumgr;

class SwitchMapHolder {
    static final int[] MAP = new int[com.google.api.client.googleapis.media.MediaHttpUploader.UploadState.values().length];
    static {
        try {
            MAP[com.google.api.client.googleapis.media.MediaHttpUploader.UploadState.INITIATION_STARTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) { }
        try {
            MAP[com.google.api.client.googleapis.media.MediaHttpUploader.UploadState.INITIATION_COMPLETE.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) { }
        try {
            MAP[com.google.api.client.googleapis.media.MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) { }
        try {
            MAP[com.google.api.client.googleapis.media.MediaHttpUploader.UploadState.UPLOAD_URL_GENERATED.ordinal()] = 4;
        } catch (NoSuchFieldError ignore) { }
        try {
            MAP[com.google.api.client.googleapis.media.MediaHttpUploader.UploadState.MEDIA_COMPLETE.ordinal()] = 5;
        } catch (NoSuchFieldError ignore) { }
        try {
            MAP[com.google.api.client.googleapis.media.MediaHttpUploader.UploadState.NOT_STARTED.ordinal()] = 6;
        } catch (NoSuchFieldError ignore) { }
    }
}
