/*
 * DrawerLayout that wraps any non-null insets listener in an anonymous listener that forwards view
 * and insets unchanged.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import androidx.drawerlayout.widget.DrawerLayout;

public class FileManagerDrawerLayout extends DrawerLayout {
	public FileManagerDrawerLayout (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	@Override
	public void setOnApplyWindowInsetsListener (final OnApplyWindowInsetsListener listener) {
		// Null is passed straight through, so clearing the listener still works.
		super.setOnApplyWindowInsetsListener (listener != null ? new OnApplyWindowInsetsListener () {
			@Override
			public WindowInsets onApplyWindowInsets (View view, WindowInsets insets) {
				return listener.onApplyWindowInsets (view, insets);
			}
		} : null);
	}
}
