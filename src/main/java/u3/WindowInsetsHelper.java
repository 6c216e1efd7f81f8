package u3;

import android.app.Activity;

import androidx.core.view.ViewCompat;

/** Has the window's insets dispatched again to the activity's views, once its content is set. */
public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void apply(Activity activity) {
        ViewCompat.requestApplyInsets(activity.getWindow().getDecorView());
    }
}
