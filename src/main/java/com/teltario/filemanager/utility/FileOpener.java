package com.teltario.filemanager.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerActivity;

/**
 * Opens a folder in the file manager, directly or through a home-screen shortcut.
 */
public class FileOpener {

    /** The folder that the file manager opens, and its label. */
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";

    /** The file manager started on the folder. */
    private static Intent createOpenIntent(Context context, String path, String name) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, FileManagerActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_NAME, name);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void open(Activity activity, String path, String name) {
        activity.startActivity(createOpenIntent(activity, path, name));
    }

    /** The result of a create-shortcut request: a shortcut that opens the folder. */
    public static Intent createShortcutIntent(Context context, String path, String name) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createOpenIntent(context, path, name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.folder_shortcut_icon));
        return intent;
    }
}
