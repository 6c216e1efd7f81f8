/*
 * Runnable that scrolls the fragment's scroll view fully to its right end.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class ScrollDownTask implements Runnable {

	FileOperationFragment operationFragment;

	public void run(){

		operationFragment.scrollView.fullScroll(View.FOCUS_RIGHT);
	}

}
