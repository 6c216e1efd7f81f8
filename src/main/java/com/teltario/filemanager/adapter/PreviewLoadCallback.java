/*
 * Sizes a loaded thumbnail into the preview ImageView, fills in name, size and type, and shows the
 * hover popup at the row. The bitmap is used only if the helper's currentKey still equals the key
 * captured at creation, so results for a row the pointer has left are ignored.
 */
package com.teltario.filemanager.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.FileIconResolver;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

class PreviewLoadCallback implements LoadCallback {
    final AirViewHelper adapter;
    final Object key;
    final ImageView preview;
    final LinearLayout infoLayout;
    final VFile file;
    final View anchor;
    final int position;

    PreviewLoadCallback(AirViewHelper a, Object k, ImageView iv, LinearLayout l, VFile f, View v, int p) {
        adapter = a;
        key = k;
        preview = iv;
        infoLayout = l;
        file = f;
        anchor = v;
        position = p;
    }

    @Override
    public void onLoaded(Object result) {
        if (adapter.currentKey != null && adapter.currentKey.equals(key)) {
            Bitmap bitmap = (Bitmap) result;
            // Limits in pixels, rounded to nearest; at density 2.0 on a phone: maxW 326, maxH 242,
            // minThumbnailH 412, threshold 302, wideW 400.
            int maxW = (int) ((adapter.fileList.tablet ? 210 : 163) * adapter.density + 0.5f);
            int maxH = (int) ((adapter.fileList.tablet ? 159 : 121) * adapter.density + 0.5f);
            int minThumbnailH = (int) ((adapter.fileList.tablet ? 297 : 206) * adapter.density + 0.5f);
            int threshold = (int) ((adapter.fileList.tablet ? 220 : 151) * adapter.density + 0.5f);
            int wideW = (int) ((adapter.fileList.tablet ? 270 : 200) * adapter.density + 0.5f);

            int bitmapH = bitmap.getHeight();
            int bitmapW = bitmap.getWidth();

            // Bitmaps within both limits keep their own size, so 300x200 stays 300x200.
            if (bitmapW <= maxW && bitmapH <= maxH) {
                preview.setLayoutParams(new LinearLayout.LayoutParams(bitmapW, bitmapH));
                preview.setImageBitmap(bitmap);
            } else if (bitmapH < bitmapW) {
                int h = bitmapH * wideW / bitmapW;
                preview.setLayoutParams(new LinearLayout.LayoutParams(wideW, h > 0 ? h : 1));
                preview.setImageBitmap(adapter.roundCorners(bitmap, 6.0f));
            } else {
                // The rest get height minThumbnailH: 400x800 becomes 206x412, and since 206 is
                // below the threshold of 302 its corners stay square.
                int w = minThumbnailH * bitmapW / bitmapH;
                preview.setLayoutParams(new LinearLayout.LayoutParams(w > 0 ? w : 1, minThumbnailH));
                if (w < threshold) {
                    preview.setImageBitmap(bitmap);
                } else {
                    preview.setImageBitmap(adapter.roundCorners(bitmap, 6.0f));
                }
            }

            // FIT_XY stretches the bitmap to exactly the layout size set above.
            preview.setScaleType(ImageView.ScaleType.FIT_XY);
            adapter.popup.dismiss();
            adapter.popup.setBackgroundDrawable(adapter.popupBackground);
            adapter.popup.setContentView(infoLayout);

            TextView sizeText = (TextView) infoLayout.findViewById(R.id.info_file_size);
            TextView nameText = (TextView) infoLayout.findViewById(R.id.info_file_name);
            TextView typeText = (TextView) infoLayout.findViewById(R.id.info_file_type);
            int typeRes = FileIconResolver.getTypeStringRes(file);

            nameText.setText(file.getName());
            // Size here is the file's own length, not a loaded total.
            sizeText.setText(FileSizeFormatter.formatSize(adapter.context, file.length(), 2));
            typeText.setText(typeRes);
            adapter.popup.showAtAnchor(anchor, position, adapter.anchorRatio);
        }
    }
}
