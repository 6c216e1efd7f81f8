/*
 * Handles the pager activity's file-operation messages, reaching the activity through a weak
 * reference so queued messages do not keep it alive. Message 0 carries files for the media
 * scanner, and message 2000 carries a delete result. Both clear the shared EditState.inProgress
 * flag and dismiss the delete dialog, except when message 0 sends files to be scanned.
 */
package com.teltario.filemanager.activity;

import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;

import com.teltario.filemanager.dialog.delete.DeleteDialogFragment;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.VFile;

import java.lang.ref.WeakReference;

class ViewPagerMessageHandler extends Handler
{
  private final WeakReference<ViewPagerActivity> activityRef;

  ViewPagerMessageHandler(ViewPagerActivity activity)
  {
    this.activityRef = new WeakReference<ViewPagerActivity>(activity);
  }

  @Override
  public void handleMessage(Message msg)
  {
    ViewPagerActivity activity = this.activityRef.get();
    // Messages that arrive after the activity has been collected are dropped.
    if (activity != null)
      switch (msg.what)
      {
      case 0:
        // Here obj must be a VFile array.
        VFile[] files = (VFile[])msg.obj;
        if (files.length > 0)
        {
          String[] paths = new String[files.length];
          for (int j = 0; j < files.length; j++)
            paths[j] = files[j].getAbsolutePath();
          // The activity is the scan-completion callback; this branch leaves the in-progress flag
          // and the dialog as they are.
          MediaScannerConnection.scanFile(activity, paths, null, activity);
          break;
        }
        // An empty array skips scanning and goes straight to cleanup.
        EditState.inProgress = false;
        DeleteDialogFragment deleteDialog = (DeleteDialogFragment)activity.getFragmentManager().findFragmentByTag("DeleteDialogFragment");
        if (deleteDialog != null)
          deleteDialog.dismissAllowingStateLoss();
        break;
      case 2000:
        // Here obj must be a String.
        activity.handleDeleteResult((String)msg.obj);
        EditState.inProgress = false;
        DeleteDialogFragment resultDialog = (DeleteDialogFragment)activity.getFragmentManager().findFragmentByTag("DeleteDialogFragment");
        if (resultDialog != null)
          resultDialog.dismissAllowingStateLoss();
        break;
      default:
        break;
      }
  }
}
