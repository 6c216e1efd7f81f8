/*
 * Puts each subclass's content inside a shared template holding a toolbar and a content_stub
 * placeholder. Both setContentView overloads request no title, build the template, make its
 * toolbar the support action bar and apply window insets. A layout id is inflated into the stub,
 * while a view replaces the stub at the same child index. Content must be a CoordinatorLayout
 * child whose behavior is AdjustResizeBehavior, because adjustBehaviorForSoftInput casts to both
 * types.
 */
package com.teltario.filemanager.activity

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.WindowInsetsCompat
import com.teltario.filemanager.R
import com.teltario.filemanager.ui.AdjustResizeBehavior
import theming.ThemeManager
import u3.ViewInsetsHelper
import u3.WindowInsetsHelper

abstract class PersistCollapsedActivity : BaseAppCompatActivity() {
    override fun setContentView(layoutResId: Int) {
        // The no-title feature has to be requested before content is set, so this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.setContentView(inflateTemplate(layoutResId))
        setSupportActionBar(findViewById(R.id.toolbar))
        WindowInsetsHelper.apply(this)
    }

    override fun setContentView(view: View?) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.setContentView(wrapWithTemplate(view))
        setSupportActionBar(findViewById(R.id.toolbar))
        WindowInsetsHelper.apply(this)
    }

    private fun findContentStubIndex(root: ViewGroup): Int {
        val stub = root.findViewById<View>(R.id.content_stub)
        // findViewById searches all descendants, but indexOfChild looks only at direct children. A
        // missing or deeper stub therefore gives -1, and check throws IllegalStateException.
        return root.indexOfChild(stub)
            .also { check(it != -1) { "cannot find the index of the content stub view." } }
    }

    /**
     * Call this after setContentView, because it needs the toolbar that setContentView installs as
     * the support action bar.
     */
    protected open fun setupActionBar() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            ThemeManager.getInstance().getTheme(this@PersistCollapsedActivity)
                .applyToolbar(this@PersistCollapsedActivity, this)
        }
        ThemeManager.getInstance().getTheme(this).applyWindowColors(this, window)
    }

    private fun adjustBehaviorForSoftInput(child: View) {
        // The casts fail for content without CoordinatorLayout params or an AdjustResizeBehavior.
        // For example, ADJUST_RESIZE combined with STATE_HIDDEN still masks to ADJUST_RESIZE and
        // turns adjustment on, while ADJUST_PAN turns it off.
        val behavior = (child.layoutParams as CoordinatorLayout.LayoutParams).behavior
        // Only adjust when the window is in adjustResize mode
        val softInputMode = window.attributes.softInputMode
        (behavior as AdjustResizeBehavior).setAdjustForInsets(
            (softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) ==
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    /**
     * Inflate the template with the given layout.
     */
    private fun inflateTemplate(layoutId: Int): View {
        val template = layoutInflater.inflate(R.layout.activity_template_modern, null).apply {
            // These flags let content draw under the system bars. The insets helpers below then
            // pad for the navigation bar and the toolbar.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            val stub = findViewById<View>(R.id.content_stub)
            // If content_stub is not a ViewStub, layoutId goes unused and no content is added.
            if (stub is ViewStub) {
                stub.layoutResource = layoutId
                val inflated = stub.inflate()
                ViewInsetsHelper.applyInsets(inflated, WindowInsetsCompat.Type.navigationBars())
                adjustBehaviorForSoftInput(inflated)
            }
        }
        ViewInsetsHelper.applyToolbarInsets(template.findViewById<Toolbar>(R.id.toolbar))
        return template
    }

    /**
     * Replace the stub content view of the template by the given view.
     */
    private fun wrapWithTemplate(view: View?): View {
        val template = (layoutInflater.inflate(R.layout.activity_template_modern, null) as ViewGroup).apply {
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            val stubIndex = findContentStubIndex(this)
            // The stub's params are read before it is removed, so the new view takes its slot and
            // parameters. With a null view the stub is only removed.
            val params = getChildAt(stubIndex).layoutParams
            removeViewAt(stubIndex)
            if (view != null) {
                addView(view, stubIndex, params)
                ViewInsetsHelper.applyInsets(view, WindowInsetsCompat.Type.navigationBars())
                adjustBehaviorForSoftInput(view)
            }
        }
        ViewInsetsHelper.applyToolbarInsets(template.findViewById<Toolbar>(R.id.toolbar))
        return template
    }
}
