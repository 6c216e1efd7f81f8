/*
 * Shows a fixed set of text pages in a ViewPager, with a page counter and one button below it.
 * onCreate binds the views, gives the pager an adapter that builds one text view per PAGES entry,
 * and attaches the page listener and the button before it sets the state for page 0. The button
 * reads the pager's current item to decide whether to move on or close.
 */
package com.teltario.filemanager.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.filemanager.R;

/** The tutorial pages: swiped or stepped through with the button, which closes it on the last. */
public class TutorialActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * String resources in display order, one per page; its length is the page count for the
     * adapter, the counter and the last-page checks.
     */
    private static final int[] PAGES = {R.string.tutorial_page_1, R.string.tutorial_page_2, R.string.tutorial_page_3};

    private ViewPager pager;
    private TextView indicator;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tutorial);
        setContentView(R.layout.tutorial_activity);
        pager = (ViewPager) findViewById(R.id.tutorial_pager);
        indicator = (TextView) findViewById(R.id.tutorial_indicator);
        next = (Button) findViewById(R.id.tutorial_next);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated with attachToRoot false and then added by hand, because instantiateItem
                // must put the view into the container itself; the view is also the key object, so
                // isViewFromObject can compare by identity.
                TextView page = (TextView) LayoutInflater.from(TutorialActivity.this)
                        .inflate(R.layout.tutorial_page, container, false);
                page.setText(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new TutorialPageChangeListener(this));
        next.setOnClickListener(this);
        // The pager reports no selection for the page it starts on, so the first state is set here
        // directly: with three pages, 1 of 3 and the next word.
        onPageSelected(0);
    }

    /** The page count under the pages, and the button's word: next, or done on the last page. */
    void onPageSelected(int position) {
        indicator.setText(getString(R.string.tutorial_indicator, position + 1, PAGES.length));
        next.setText(position == PAGES.length - 1 ? R.string.done : R.string.next);
    }

    @Override
    public void onClick(View v) {
        // With three pages, index 2 is the last, and a tap there closes the activity; from index 0
        // or 1 a tap moves one page on.
        if (pager.getCurrentItem() == PAGES.length - 1) {
            finish();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }
}
