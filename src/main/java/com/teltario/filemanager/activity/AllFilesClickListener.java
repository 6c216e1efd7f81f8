package com.teltario.filemanager.activity;

import android.view.View;

class AllFilesClickListener
  implements View.OnClickListener
{
  final AnalyzerAllFilesFragment fragment;

  AllFilesClickListener(AnalyzerAllFilesFragment paramAnalyzerAllFilesFragment)
  {
    this.fragment = paramAnalyzerAllFilesFragment;
  }

  @Override
  public void onClick(View paramView)
  {
    // Delegates the click to the fragment.
    this.fragment.onContainerClick();
  }
}
