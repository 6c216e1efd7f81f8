/*
 * Forwards any click on the view it is attached to straight to the fragment's onContainerClick,
 * whichever view was clicked.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class AllFilesClickListener
  implements View.OnClickListener
{
  final AnalyzerAllFilesFragment fragment;

  AllFilesClickListener(AnalyzerAllFilesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    this.fragment.onContainerClick();
  }
}
