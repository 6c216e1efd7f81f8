/*
 * Supplies empty tab bodies: each tab gets a new plain View with zero minimum width and height.
 */
package com.teltario.service.asuscloud;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

class EmptyTabContentFactory implements TabHost.TabContentFactory {
    final TabController outer;
    private final Context context;

    public EmptyTabContentFactory(TabController outer, Context context) {
        this.outer = outer;
        this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
        // The tag is ignored, so a single factory can serve every tab of the TabHost.
        View view = new View(this.context);
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        return view;
    }
}
