package com.teltario.filemanager.activity;

import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.TooltipHelper;

/**
 * Shows the search tooltip on hover enter and hides it on exit. The previous tooltip is handed to
 * showTooltip and the result is stored back on the fragment. Returning false leaves the hover
 * event unconsumed.
 */
class SearchIconHoverListener2 implements View.OnHoverListener
{

    final HomePageFragment fragment;
    final AppCompatImageView view;

    SearchIconHoverListener2(HomePageFragment fragment, AppCompatImageView view) {
        this.fragment = fragment;
        this.view = view;
    }
    @Override
    public boolean onHover(View v, MotionEvent event)
    {
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER: {
                String tooltip = fragment.getContext()
                        .getResources().getString(R.string.action_search);
                fragment.tooltip = TooltipHelper
                        .showTooltip(tooltip, view,
                                fragment.getContext(),
                                fragment.tooltip);
                break;
            }
            case MotionEvent.ACTION_HOVER_EXIT: {
                if ((fragment.tooltip != null)
                        && (fragment.tooltip.isShowing()))
                    fragment.tooltip.dismiss();
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }
}
