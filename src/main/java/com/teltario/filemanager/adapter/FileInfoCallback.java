/*
 * Fills the hover popup with a file's or folder's name, total size, and either its item count or
 * its type once loading finishes, then shows it at the list row. The result is dropped unless the
 * helper's currentKey still equals the key captured at creation. A late result for a row the
 * pointer has left therefore never replaces the popup.
 */
package com.teltario.filemanager.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.FileIconResolver;
import com.teltario.filemanager.utility.FileInfo;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

class FileInfoCallback implements LoadCallback {
    final AirViewHelper adapter;
    /**
     * Identity of this request, compared with adapter.currentKey when the result arrives.
     */
    final Object key;
    final VFile file;
    final View view;
    /**
     * Passed to showAtAnchor as its mode argument.
     */
    final int position;

    FileInfoCallback(AirViewHelper a, Object k, VFile f, View v, int p) {
        adapter = a;
        key = k;
        file = f;
        view = v;
        position = p;
    }

    @Override
    public void onLoaded(Object info) {
        if (adapter.currentKey != null && adapter.currentKey.equals(key)) {
            FileInfo fileInfo = (FileInfo) info;
            LinearLayout infoLayout = (LinearLayout) LayoutInflater.from(adapter.context).inflate(R.layout.popup_info, null);
            TextView sizeText = (TextView) infoLayout.findViewById(R.id.info_file_size);
            TextView numText = (TextView) infoLayout.findViewById(R.id.info_file_num);
            TextView nameText = (TextView) infoLayout.findViewById(R.id.info_file_name);
            LinearLayout fileNumContainer = (LinearLayout) infoLayout.findViewById(R.id.file_num_container);
            LinearLayout fileTypeContainer = (LinearLayout) infoLayout.findViewById(R.id.file_type_container);
            nameText.setText(file.getName());

            String sizeStr = FileSizeFormatter.formatSize(adapter.context, fileInfo.totalSize, 2);
            // A zero total shows the literal "0B" instead of the formatter's output.
            sizeText.setText(fileInfo.totalSize == 0.0 ? "0B" : sizeStr);
            numText.setText(String.valueOf(fileInfo.fileCount));

            // Directories show the count row and hide the type row (0 is VISIBLE, 8 is GONE), and
            // files do the reverse; showAtAnchor reads this visibility to pick which line to
            // resize.
            if (file.isDirectory()) {
                fileNumContainer.setVisibility(0);
                fileTypeContainer.setVisibility(8);
            } else {
                int typeRes = FileIconResolver.getTypeStringRes(file);
                ((TextView) infoLayout.findViewById(R.id.info_file_type)).setText(typeRes);
                fileNumContainer.setVisibility(8);
                fileTypeContainer.setVisibility(0);
            }

            // Dismissing first also closes the LoupePopup before the popup is shown again with the
            // new layout.
            adapter.popup.dismiss();
            adapter.popup.setBackgroundDrawable(adapter.popupBackground);
            adapter.popup.setContentView(infoLayout);
            adapter.popup.showAtAnchor(view, position, adapter.anchorRatio);
        }
    }
}
