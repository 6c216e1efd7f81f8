package u3;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads views that are drawn under the system bars by the window insets that fall on them, on top
 * of their own padding, each time the insets are applied.
 */
public final class ViewInsetsHelper {
    private ViewInsetsHelper() {
    }

    /** Pads the view by the insets of the given WindowInsetsCompat.Type mask. */
    public static void applyInsets(View view, int types) {
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets inset = insets.getInsets(types);
            v.setPadding(left + inset.left, top + inset.top, right + inset.right, bottom + inset.bottom);
            return insets;
        });
    }

    /** Moves the toolbar's content below the status bar, which its background still covers. */
    public static void applyToolbarInsets(Toolbar toolbar) {
        applyInsets(toolbar, WindowInsetsCompat.Type.statusBars());
    }
}
