package com.teltario.filemanager.activity;

import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;

import com.teltario.filemanager.dialog.delete.DeleteDialogFragment;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.utility.VFile;

import java.lang.ref.WeakReference;

/**
 * Holds the activity weakly so queued messages don't keep it alive. Messages that arrive after it
 * is collected are dropped.
 */
class ViewPagerMessageHandler extends Handler
{
  private final WeakReference<ViewPagerActivity> activityRef;

  ViewPagerMessageHandler(ViewPagerActivity paramViewPagerActivity)
  {
    this.activityRef = new WeakReference<ViewPagerActivity>(paramViewPagerActivity);
  }

  @Override
  public void handleMessage(Message paramMessage)
  {
    ViewPagerActivity localViewPagerActivity = (ViewPagerActivity)this.activityRef.get();
    if (localViewPagerActivity != null)
      switch (paramMessage.what)
      {
      case 0:
        // obj must be a VFile array. A null obj throws on length.
        VFile[] arrayOfVFile = (VFile[])paramMessage.obj;
        if (arrayOfVFile.length > 0)
        {
          String[] arrayOfString = new String[arrayOfVFile.length];
          for (int j = 0; j < arrayOfVFile.length; j++)
            arrayOfString[j] = arrayOfVFile[j].getAbsolutePath();
          // The activity receives the scan-completion callback. Breaking here leaves the delete
          // flag set and the dialog open.
          MediaScannerConnection.scanFile(localViewPagerActivity, arrayOfString, null, localViewPagerActivity);
          break;
        }
        // With nothing to scan, the delete ends at once.
        EditState.inProgress = false;
        DeleteDialogFragment localDeleteDialogFragment = (DeleteDialogFragment)localViewPagerActivity.getFragmentManager().findFragmentByTag("DeleteDialogFragment");
        if (localDeleteDialogFragment != null)
          localDeleteDialogFragment.dismissAllowingStateLoss();
        break;
      case 2000:
        // The result is handled before the delete flag is cleared and the dialog is closed.
        localViewPagerActivity.handleDeleteResult((String)paramMessage.obj);
        EditState.inProgress = false;
        DeleteDialogFragment localDeleteDialogFragment1 = (DeleteDialogFragment)localViewPagerActivity.getFragmentManager().findFragmentByTag("DeleteDialogFragment");
        if (localDeleteDialogFragment1 != null)
          localDeleteDialogFragment1.dismissAllowingStateLoss();
        break;
      default:
        break;
      }
  }
}
