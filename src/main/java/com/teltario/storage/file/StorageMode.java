/*
 * Three storage modes, each carrying a numeric code from 0 to 2.
 */
package com.teltario.storage.file;

public enum StorageMode {
    No(0),
    Yes(1),
    SAF(2);

    final int code;
    StorageMode (int code) {
        this.code = code;
    }
}
