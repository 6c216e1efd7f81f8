/*
 * On a tap in a RecyclerView, smooth-scrolls the pager to that position and, only when the adapter
 * is a ThumbnailAdapter, marks the same position selected.
 */
package com.teltario.filemanager.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltario.filemanager.adapter.ThumbnailAdapter;
import com.teltario.filemanager.ui.ItemClickListener;

class ViewPagerTapListener
  implements ItemClickListener
{
  final ViewPagerActivity activity;

  ViewPagerTapListener(ViewPagerActivity paramViewPagerActivity)
  {
    this.activity = paramViewPagerActivity;
  }

  @Override
  public void onItemClick(RecyclerView paramRecyclerView, int paramInt, View paramView)
  {
    // The tapped adapter position is used directly as the page index, so pages and thumbnails must
    // share one ordering.
    this.activity.viewPager.setCurrentItem(paramInt, true);
    RecyclerView.Adapter localAdapter = paramRecyclerView.getAdapter();
    if ((localAdapter instanceof ThumbnailAdapter))
      ((ThumbnailAdapter)localAdapter).setSelectedPosition(paramInt);
  }
}
