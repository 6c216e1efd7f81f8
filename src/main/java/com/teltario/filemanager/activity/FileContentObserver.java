/*
 * A ContentObserver that only passes its Handler to the base class and keeps the default change
 * handling.
 */
package com.teltario.filemanager.activity;

import android.database.ContentObserver;
import android.os.Handler;

public class FileContentObserver extends ContentObserver {


    public FileContentObserver(Handler handler) {
        super(handler);
    }
}
