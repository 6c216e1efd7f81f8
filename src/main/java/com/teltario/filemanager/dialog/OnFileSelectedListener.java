/*
 * Callback that receives a chosen VFile together with a Bundle of arguments.
 */
package com.teltario.filemanager.dialog;

import android.os.Bundle;

import com.teltario.filemanager.utility.VFile;

public interface OnFileSelectedListener {
    public void onFileSelected(VFile file, Bundle args);
}
