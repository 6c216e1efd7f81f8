/*
 * Makes the activity's toolbar view INVISIBLE once an animation ends, so it keeps its layout space
 * but is no longer drawn. The start, repeat and cancel callbacks do nothing.
 */
package com.teltario.filemanager.activity;

import android.animation.Animator;
import android.view.View;

class HideToolbarAnimatorListener implements Animator.AnimatorListener {

    final FileManagerActivity activity;

    HideToolbarAnimatorListener(FileManagerActivity activity){
        this.activity = activity;
    }

    public void onAnimationCancel(Animator animation) {

    }

    public void onAnimationEnd(Animator animation) {
        this.activity.toolbarView.setVisibility(View.INVISIBLE);
    }

    public void onAnimationRepeat(Animator animation) {

    }

    public void onAnimationStart(Animator animation) {

    }
}
