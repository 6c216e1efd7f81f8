/*
 * Click handler that closes the activity hosting the given AnalyzerAllFilesFragment whenever the
 * view it is attached to is tapped.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class AnalyzerFinishListener implements View.OnClickListener {
    final AnalyzerAllFilesFragment fragment;

    AnalyzerFinishListener(AnalyzerAllFilesFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().finish();
    }
}
