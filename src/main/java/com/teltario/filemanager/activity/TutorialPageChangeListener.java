package com.teltario.filemanager.activity;

import android.support.v4.view.ViewPager;

class TutorialPageChangeListener extends ViewPager.SimpleOnPageChangeListener
{
  final TutorialActivity activity;

  TutorialPageChangeListener(TutorialActivity paramTutorialActivity)
  {
    this.activity = paramTutorialActivity;
  }

  @Override
  public void onPageSelected(int paramInt)
  {
    // Forwards the newly selected page index to the activity.
    this.activity.onPageSelected(paramInt);
  }
}
