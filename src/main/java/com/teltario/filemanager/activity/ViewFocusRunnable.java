/*
 * When run, reports the host's list view as able to take focus, via focusableViewAvailable on the
 * list itself.
 */
package com.teltario.filemanager.activity;

class ViewFocusRunnable implements Runnable
{
  final FileManagerHost host;

  ViewFocusRunnable(FileManagerHost paramFileManagerHost)
  {
    this.host = paramFileManagerHost;
  }

  @Override
  public void run()
  {
    this.host.listView.focusableViewAvailable(this.host.listView);
  }
}
