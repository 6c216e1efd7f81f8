/*
 * Keeps the pager in step with a tapped RecyclerView item: the pager smooth-scrolls to the tapped
 * position and, when the list uses a ThumbnailAdapter, that position is marked selected.
 */
package com.teltario.filemanager.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltario.filemanager.adapter.ThumbnailAdapter;
import com.teltario.filemanager.ui.ItemClickListener;

class ViewPagerSelectListener
  implements ItemClickListener
{
  final ViewPagerActivity activity;

  ViewPagerSelectListener(ViewPagerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onItemClick(RecyclerView recyclerView, int position, View view)
  {
    // One index serves as both pager page and adapter position, so both must list items in the
    // same order.
    this.activity.viewPager.setCurrentItem(position, true);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if ((adapter instanceof ThumbnailAdapter))
      ((ThumbnailAdapter)adapter).setSelectedPosition(position);
  }
}
