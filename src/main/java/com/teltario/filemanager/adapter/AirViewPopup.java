/*
 * Shows a hover popup with a file's details next to a list row and pairs it with a LoupePopup that
 * is positioned and dismissed together with it. The load callbacks fill in the content view and
 * call showAtAnchor. That method measures the content at natural size, caps its width to the room
 * right of the anchor, and places the popup above or below the row. It then places the LoupePopup
 * from the same numbers through computeX and computeY. Orientation is read again on every show,
 * and the constructor needs a FileManagerActivity context because it casts to one to read the top
 * inset.
 */
package com.teltario.filemanager.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.dialog.LoupePopup;

class AirViewPopup extends PopupWindow {
    final AirViewHelper adapter;
    /**
     * Written by setLocked and returned by isLocked.
     */
    private boolean locked = false;
    private Context context;
    /**
     * Pixel sizes read once from dimension resources; yOffsetPadding also serves as the horizontal
     * nudge and as the gap between the popup edge and the LoupePopup.
     */
    private int xOffset;
    private int yOffset;
    private int yOffsetPadding;
    private int xMarginLeft;
    private int xMarginLandExtra;
    /**
     * Orientation 1 is portrait; showAtAnchor refreshes this before it positions anything.
     */
    private boolean portrait = true;
    private LoupePopup infoDialog;
    private int topInset = 0;

    public AirViewPopup(AirViewHelper helper, Context c) {
        super(c);
        adapter = helper;
        context = c;
        xOffset = context.getResources().getDimensionPixelSize(R.dimen.airview_xoffset);
        yOffset = context.getResources().getDimensionPixelSize(R.dimen.airview_yoffset);
        yOffsetPadding = context.getResources().getDimensionPixelSize(R.dimen.airview_yoffset_padding);
        xMarginLeft = context.getResources().getDimensionPixelSize(R.dimen.airview_xmargin_left);
        xMarginLandExtra = context.getResources().getDimensionPixelSize(R.dimen.airview_xmargin_land_left);
        infoDialog = new LoupePopup(context);
        portrait = context.getResources().getConfiguration().orientation == 1;
        topInset = ((FileManagerActivity) context).getTopInset();
    }

    /**
     * Horizontal point for the LoupePopup, normally the centre of the given span: anchorLeft 100
     * and width 300 give 250. In landscape with mode 1 it is instead the left edge that centres
     * the popup on screen: a screen 1920 wide and a popup 600 wide give 660.
     */
    private int computeX(int anchorLeft, int anchorWidth, int mode, int screenWidth) {
        return !portrait && 1 == mode ? ((screenWidth - getWidth()) / 2) : (anchorWidth / 2) + anchorLeft;
    }

    /**
     * Placement 1 gives a point yOffsetPadding below the given top, placement 2 a point
     * yOffsetPadding above the bottom edge, and any other placement gives 0; landscape with mode 1
     * returns the top that centres the popup vertically.
     */
    private int computeY(int anchorTop, int anchorHeight, int placement, int mode, int screenHeight) {
        return !portrait && 1 == mode ? ((screenHeight - getHeight()) / 2) : placement == 1 ? anchorTop + this.yOffsetPadding : placement == 2 ? (anchorTop + anchorHeight) - this.yOffsetPadding : 0;
    }

    /**
     * Sets one width on the size line, the name line and whichever bottom line is in use: the file
     * count when its container exists and is not GONE (visibility 8), otherwise the file type.
     */
    private int applyTextWidth(View content, int width) {
        LinearLayout fileNumContainer = (LinearLayout) content.findViewById(R.id.file_num_container);
        boolean hasFileNum = fileNumContainer != null && fileNumContainer.getVisibility() != 8;
        TextView sizeText = (TextView) content.findViewById(R.id.show_info_file_size);
        TextView nameText = (TextView) content.findViewById(R.id.show_info_file_name);
        TextView bottomText = hasFileNum ? (TextView) content.findViewById(R.id.show_info_file_num) : (TextView) content.findViewById(R.id.show_info_file_type);
        sizeText.setWidth(width);
        nameText.setWidth(width);
        bottomText.setWidth(width);
        return 0;
    }

    /**
     * Anchor and offset are set before updatePosition and show, so the LoupePopup uses the
     * coordinates just worked out in showAtAnchor.
     */
    private void showDialog(View anchor, int x, int y) {
        infoDialog.setAnchor(anchor);
        infoDialog.setOffset(x, y);
        infoDialog.updatePosition();
        infoDialog.setLineVisibleFlag(true);
        infoDialog.show();
    }

    /**
     * Relays motion events to the LoupePopup's handleMove.
     */
    public void forwardTouchEvent(MotionEvent event) {
        if (infoDialog != null) {
            infoDialog.handleMove(event);
        }
    }

    /**
     * mode is the value the callbacks pass as their position, and xPos is the helper's
     * anchorRatio; xPos is only compared, in landscape with mode 1, against half the screen width.
     */
    public void showAtAnchor(View anchor, int mode, float xPos) {
        View content = getContentView();
        Drawable bg = getBackground();
        Rect bgPadding = new Rect();
        bg.getPadding(bgPadding);

        // A spec of size 0 and mode 0 is UNSPECIFIED, so the content reports its natural size
        // before any capping.
        int specSize = View.MeasureSpec.makeMeasureSpec(0, 0);
        content.measure(specSize, specSize);
        int popupWidth = bgPadding.left + content.getMeasuredWidth() + bgPadding.right;
        int popupHeight = bgPadding.top + content.getMeasuredHeight() + bgPadding.bottom;

        // Minimum preview width, rounded to the nearest pixel: at density 2.0 a phone gets 151 * 2
        // + 0.5 = 302 and a tablet 440.
        int hMargin = (int) ((adapter.fileList.tablet ? 220 : 151) * adapter.density + 0.5f);
        int vMargin = (int) ((adapter.fileList.tablet ? 201 : 147) * adapter.density + 0.5f);

        // In mode 1 the preview container is widened to at least hMargin, so a narrow image cannot
        // make the popup narrower than that.
        if (mode == 1) {
            LinearLayout imgLayout = (LinearLayout) content.findViewById(R.id.popup_content_img);
            int h = ((ImageView) imgLayout.findViewById(R.id.preview)).getMeasuredHeight();
            int imgW = ((ImageView) imgLayout.findViewById(R.id.preview)).getMeasuredWidth();
            if (imgW < hMargin) {
                imgW = hMargin;
            }
            imgLayout.setLayoutParams(new LinearLayout.LayoutParams(imgW, h));
        }

        setWidth(popupWidth);
        setHeight(popupHeight);

        Rect anchorRect = new Rect();
        anchor.getWindowVisibleDisplayFrame(anchorRect);
        int anchorH = anchor.getMeasuredHeight();
        anchor.getMeasuredWidth();
        int[] anchorLoc = new int[2];
        anchor.getLocationInWindow(anchorLoc);
        // xOff and yOff put the popup near the anchor's left edge and just under its bottom; xOff2
        // moves it right by twice the padding.
        int xOff = anchorLoc[0] - xOffset;
        int xOff2 = xOff + yOffsetPadding * 2;
        int yOff = anchorLoc[1] + anchorH - yOffset;

        // Read again here in case the device rotated after construction.
        portrait = context.getResources().getConfiguration().orientation == 1;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        // Widest popup that fits between the anchor's left edge and the right screen margin, after
        // background and content padding; landscape adds an extra left margin.
        int maxPopupW = (screenW - anchorLoc[0] - bgPadding.left - bgPadding.right - (portrait ? xMarginLeft : (xMarginLeft + xMarginLandExtra)) - content.getPaddingLeft() - content.getPaddingRight()) + yOffsetPadding * 2;

        // If the content is too wide, and always in mode 0, the inner popup_content is fixed to
        // maxPopupW wide. The popup, and with it the LoupePopup, is then dismissed and its content
        // view set again before the remeasure below.
        if (popupWidth > maxPopupW || mode == 0) {
            LinearLayout scrollContent = (LinearLayout) content.findViewById(R.id.popup_content);
            int contentH = popupHeight - bgPadding.top - bgPadding.bottom - content.getPaddingTop() - content.getPaddingBottom();
            scrollContent.setLayoutParams(new LinearLayout.LayoutParams(maxPopupW, contentH));
            dismiss();
            setContentView(content);
        }

        // Measured again after the layout changes above, so the size matches the final content;
        // each text line then gets a third of that width.
        content.measure(specSize, specSize);
        int measuredPopupWidth = bgPadding.left + content.getMeasuredWidth() + bgPadding.right;
        int measuredPopupHeight = bgPadding.top + content.getMeasuredHeight() + bgPadding.bottom;
        setWidth(measuredPopupWidth);
        setHeight(measuredPopupHeight);
        applyTextWidth(content, getWidth() / 3);

        // Place the popup above the anchor when it would run past the visible frame, otherwise below it
        int finalY;
        int dialogY;
        // Example: anchor top 1500, anchor height 100 and yOffset 20 give yOff 1580. A 400px popup
        // would end at 1980, past a frame bottom of 1800, so with padding 10 it goes to 1500 - 400
        // + 20 - 20 = 1100.
        if (yOff + popupHeight > anchorRect.bottom) {
            finalY = anchorLoc[1] - popupHeight + yOffset - yOffsetPadding * 2;
            // If moving the popup above would push it past the window top, it is pinned to the
            // list view's top, less the padding.
            if (finalY - yOffset + yOffsetPadding <= 0) {
                ListView listView = adapter.fileList.fileListFragment.getFileListView();
                int[] listLoc = new int[2];
                listView.getLocationInWindow(listLoc);
                finalY = listLoc[1] - yOffsetPadding;
            }
            // When the popup is above the row the LoupePopup sits near its bottom edge; when
            // below, near its top.
            dialogY = computeY(finalY, getHeight(), 2, mode, screenH);
        } else {
            finalY = yOff + yOffsetPadding * 2;
            dialogY = computeY(finalY, getHeight(), 1, mode, screenH);
        }

        int finalX = xOff2;
        int dialogX = computeX(finalX, getWidth(), mode, screenW);

        // Landscape mode 1 overrides both positions: the popup is centred vertically on screen and
        // horizontally within maxPopupW right of xOff2. The LoupePopup goes to mid-height on the
        // popup's left edge when xPos is in the left half of the screen, otherwise on its right
        // edge.
        if (!portrait && mode == 1) {
            finalX = (maxPopupW / 2) + xOff2 - (getWidth() / 2);
            finalY = (screenH / 2) - (getHeight() / 2);
            dialogY = screenH / 2;
            dialogX = xPos <= screenW / 2 ? finalX + yOffsetPadding : (finalX - yOffsetPadding) + getWidth();
        }

        // Gravity 0 makes finalX and finalY offsets from the window's top-left corner.
        showAtLocation(anchor, 0, finalX, finalY);
        showDialog(anchor, dialogX, dialogY);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Closes the LoupePopup first, so it never outlives this popup; the dismiss inside
     * showAtAnchor closes it too, before showDialog shows it again.
     */
    @Override
    public void dismiss() {
        infoDialog.dismiss();
        super.dismiss();
    }
}
