/*
 * Pairs an integer code with any payload object, tied to the FileManagerActivity it was created
 * for.
 */
package com.teltario.filemanager.activity;

public class TaggedValue {
    final FileManagerActivity activity;
    int code;
    Object payload;

    public TaggedValue(FileManagerActivity activity, int code, Object value) {
        this.activity = activity;
        this.code = code;
        this.payload = value;
    }
}
