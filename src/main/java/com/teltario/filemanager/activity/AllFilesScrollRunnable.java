/*
 * Wraps a full scroll of the fragment's scroll view to its right end in a Runnable, so the scroll
 * happens only when run is called.
 */
package com.teltario.filemanager.activity;

class AllFilesScrollRunnable
  implements Runnable
{
  final AnalyzerAllFilesFragment fragment;

  AllFilesScrollRunnable(AnalyzerAllFilesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    // 66 is View.FOCUS_RIGHT
    this.fragment.scrollView.fullScroll(66);
  }
}
