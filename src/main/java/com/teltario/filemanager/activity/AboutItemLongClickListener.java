/*
 * Handles long presses on an AdapterView item only by logging them, leaving the press unconsumed
 * by returning false.
 */
package com.teltario.filemanager.activity;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class AboutItemLongClickListener implements  AdapterView.OnItemLongClickListener{

    final FileManagerAboutActivity activity;
    AboutItemLongClickListener(FileManagerAboutActivity activity){
        this.activity = activity;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("AboutActivity", "setOnItemLongClickListener()");
        return false; // true: Android wouldn't execute short click action
    }
}
