package com.teltario.filemanager.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltario.filemanager.adapter.ThumbnailAdapter;
import com.teltario.filemanager.ui.ItemClickListener;

class ViewPagerSelectListener
  implements ItemClickListener
{
  final ViewPagerActivity activity;

  ViewPagerSelectListener(ViewPagerActivity paramViewPagerActivity)
  {
    this.activity = paramViewPagerActivity;
  }

  @Override
  public void onItemClick(RecyclerView paramRecyclerView, int paramInt, View paramView)
  {
    // Smooth-scrolls the pager to the tapped thumbnail. The highlight is only moved when the
    // adapter is a ThumbnailAdapter.
    this.activity.viewPager.setCurrentItem(paramInt, true);
    RecyclerView.Adapter localAdapter = paramRecyclerView.getAdapter();
    if ((localAdapter instanceof ThumbnailAdapter))
      ((ThumbnailAdapter)localAdapter).setSelectedPosition(paramInt);
  }
}
