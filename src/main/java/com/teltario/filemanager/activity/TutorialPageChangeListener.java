/*
 * Forwards page selection from the tutorial's ViewPager to the activity; the base class leaves the
 * scroll and state callbacks as no-ops.
 */
package com.teltario.filemanager.activity;

import android.support.v4.view.ViewPager;

class TutorialPageChangeListener extends ViewPager.SimpleOnPageChangeListener
{
  final TutorialActivity activity;

  TutorialPageChangeListener(TutorialActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPageSelected(int position)
  {
    this.activity.onPageSelected(position);
  }
}
