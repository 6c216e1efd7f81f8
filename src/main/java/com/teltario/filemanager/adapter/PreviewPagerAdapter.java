/*
 * Pages through a fixed list of views built by the caller, filling each page's title and content
 * text from parallel lists at the same index when the pager instantiates it. The views list is
 * kept as passed, while titles and contents are copied, and all three must be at least as long as
 * views because getCount uses views. instantiateItem returns the view itself as the page key,
 * which isViewFromObject matches by identity.
 */
package com.teltario.filemanager.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {

    List<View> views;
    private List<SpannableString> titles;
    private List<SpannableString> contents;

    public PreviewPagerAdapter(List<View> views, List<SpannableString> titles,
                               List<SpannableString> contents) {
        this.views = views;
        this.titles = new ArrayList<SpannableString>(titles);
        this.contents = new ArrayList<SpannableString>(contents);

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes by position from views, which is the same object instantiateItem returned for
        // that page.
        container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View v = views.get(position);
        TextView titleLabel = (TextView) v.findViewById(R.id.textView_title);
        TextView contentLabel = (TextView) v.findViewById(R.id.textView_content);
        titleLabel.setText(titles.get(position));
        contentLabel.setText(contents.get(position));
        View secondBar = v.findViewById(R.id.imageView);
        // Only the first page shows the extra image view; it is hidden on all others.
        if (position == 0) {
            secondBar.setVisibility(View.VISIBLE);
        } else {
            secondBar.setVisibility(View.GONE);
        }
        // The view is added at index 0; the page's place is decided by the pager, not by child
        // order.
        container.addView(v, 0);
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
