/*
 * Handles hidden-zone delete, restore, rename and paste messages, dismissing the matching dialog
 * when each operation finishes. For copy and move it keeps byte totals in fields. The init message
 * stores the total size and resets the counters, progress messages update the paste dialog's
 * percentage, and conflict messages show an exist or move-destination dialog. Because progress
 * state lives in the fields, an init message must come before any progress for the percentages to
 * mean anything.
 */
package com.teltario.filemanager.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.dialog.ConflictDialogState;
import com.teltario.filemanager.dialog.PasteDialogFragment;
import com.teltario.filemanager.dialog.VFileExistDialogFragment;
import com.teltario.filemanager.paste.CopyProgressInfo;
import com.teltario.filemanager.paste.FilePair;
import com.teltario.filemanager.paste.PasteResult;
import com.teltario.filemanager.utility.AppSettings;

class PasteProgressHandler extends Handler
{
  /**
   * Last percentage sent to the dialog; init sets it to -1 so the first 0% update gets through.
   */
  public int lastPercent;
  private double totalSize;
  private double copiedSize;
  final HiddenZoneFragment fragment;

  PasteProgressHandler(HiddenZoneFragment fragment)
  {
    this.fragment = fragment;
  }

  /**
   * Does nothing while the fragment has no fragment manager. The dialog is updated only when the
   * percentage changes and the dialog exists, so many small byte updates within one whole percent
   * cause no redraw. lastPercent moves only when the dialog was found.
   */
  public void updateProgress(int percent, double copiedSize)
  {
    if (this.fragment.getFragmentManager() == null)
      return;
    PasteDialogFragment pd = (PasteDialogFragment)this.fragment.getFragmentManager().findFragmentByTag("PasteDialogFragment");
    if ((this.lastPercent != percent) && (pd != null))
    {
      this.lastPercent = percent;
      pd.updateProgress(this.lastPercent, copiedSize, this.totalSize);
    }
  }

  @Override
  public void handleMessage(Message msg)
  {
    ConflictDialogState confirm;
    PasteDialogFragment pd;
    int percent;
    switch (msg.what)
    {
    case 0:
      this.fragment.dismissDialog("DeleteDialogFragment");
      break;
    case 115:
      this.fragment.dismissDialog("RestoreDialogFragment");
      break;
    case 116:
      this.fragment.dismissDialog("RenameDialogFragment");
      break;
    case 1:
      Log.d("HiddenZoneFragment", "handleMessage: MSG_PASTE_COMPLETE");
      PasteResult result = (PasteResult)msg.obj;

      this.fragment.dismissDialog("PasteDialogFragment");
      // 128: keep-screen-on window flag
      this.fragment.getActivity().getWindow().clearFlags(128);
      AppSettings.clearPasteState(this.fragment.getActivity());
      break;
    case 2:
      Log.d("HiddenZoneFragment", "handleMessage: MSG_PASTE_INIT");
      PasteDialogFragment prev = (PasteDialogFragment)this.fragment.getFragmentManager().findFragmentByTag("PasteDialogFragment");
      // A paste dialog held by the activity that is not the tag-registered one and is still
      // showing gets dismissed before progress restarts.
      PasteDialogFragment pasteDialogFragment = ((FileManagerActivity)this.fragment.getActivity()).getPasteDialog();

      if ((pasteDialogFragment != null) && 
        (!pasteDialogFragment.equals(prev)) && (pasteDialogFragment.getDialog() != null) && (pasteDialogFragment.getDialog().isShowing())) {
        pasteDialogFragment.dismissAllowingStateLoss();
      }

      // msg.obj must be a Long byte total; a null would fail when unboxed.
      this.totalSize = (Long)msg.obj;
      this.copiedSize = 0.0D;
      this.lastPercent = -1;

      updateProgress(0, 0.0D);
      break;
    case 3:
      CopyProgressInfo info = (CopyProgressInfo)msg.obj;
      // Copy progress adds up: each message's copiedBytes is added to the running total. For
      // example, a total of 2000 with two messages of 500 gives 50%.
      this.copiedSize += info.copiedBytes;

      int copyPercent = 0;
      // A zero total keeps the percentage at 0 and avoids dividing by zero.
      if (this.totalSize != 0.0D)
      {
        copyPercent = (int)(100.0D * this.copiedSize / this.totalSize);
      }
      updateProgress(copyPercent, this.copiedSize);
      break;
    case 4:
      // Move progress does not add up: copiedBytes counts only toward this message. For example,
      // with copiedSize 0, a total of 4096 and 1024 bytes this gives 25%. The notification gets 4
      // KB total and 1 KB done, after integer truncation of the division by 1024.
      CopyProgressInfo moveProgressInfo = (CopyProgressInfo)msg.obj;
      percent = 0;
      if (this.totalSize != 0.0D)
      {
        percent = (int)((this.copiedSize + moveProgressInfo.copiedBytes) * 100.0D / this.totalSize);
      }
      updateProgress(percent, this.copiedSize + moveProgressInfo.copiedBytes);
      AppSettings.updatePasteNotification(moveProgressInfo.fileName, (int)(this.totalSize / 1024.0D), (int)((this.copiedSize + moveProgressInfo.copiedBytes) / 1024.0D), this.fragment.getActivity());
      break;
    case 5:
      // The paste dialog is looked up before the conflict dialog is shown, then dismissed so the
      // conflict prompt takes its place.
      pd = (PasteDialogFragment)this.fragment.getFragmentManager().findFragmentByTag("PasteDialogFragment");
      FilePair pair = (FilePair)msg.obj;
      VFileExistDialogFragment dialog = VFileExistDialogFragment.newInstance(pair);
      dialog.show(this.fragment.getFragmentManager(), "VFileExistDialogFragment");
      if (pd != null) {
        pd.dismissAllowingStateLoss();
      }
      break;
    case 2048:
      confirm = (ConflictDialogState)msg.obj;
      // A conflict dialog that is already added is not shown a second time.
      if (confirm.isAdded()) {
        break;
      }
      confirm.show(this.fragment.getFragmentManager(), "MoveDstExistDialogFragment");
    }
  }
}
