/*
 * Builds three colours in the constructor and keeps them fixed: the accent colour as given, and
 * text and background colours from the dark flag. ThemeManager reads these fields directly. The
 * apply, colour and tint methods put them on action bars, window bars, text, edit fields, buttons,
 * switches and preference rows, and the preference helpers build on setTextColor and
 * colorTextViewWithAlpha.
 */
package theming;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The colours of one theme, and how they are put on activities, windows and views.
 */
public class ThemeStyle {
    final int accentColor;
    final int textColor;
    final int backgroundColor;

    ThemeStyle(int accentColor, boolean dark) {
        this.accentColor = accentColor;
        // Light text is black at alpha 0xDE, about 87% opaque, so it reads softer than pure black
        // on the white background.
        this.textColor = dark ? Color.WHITE : 0xDE000000;
        this.backgroundColor = dark ? 0xFF121212 : Color.WHITE;
    }

    /** Colours the platform action bar, when the activity has one. */
    public void applyColors(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        // getActionBar returns null when the activity's theme has no platform action bar, and then
        // nothing is coloured.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(accentColor));
        }
    }

    public void applyStyles(Activity activity) {
        activity.setTitleColor(textColor);
    }

    public void applyWindowColors(Activity activity, Window window) {
        window.setStatusBarColor(accentColor);
        window.setNavigationBarColor(backgroundColor);
    }

    public void applyToolbar(Activity activity, androidx.appcompat.app.ActionBar actionBar) {
        actionBar.setBackgroundDrawable(new ColorDrawable(accentColor));
    }

    public void tintItem(Context context, ImageView icon, TextView text) {
        if (icon != null) {
            icon.setImageTintList(ColorStateList.valueOf(textColor));
        }
        setTextColor(context, textColor, text);
    }

    public void setTextColor(Context context, int color, TextView view) {
        if (view != null) {
            view.setTextColor(color);
        }
    }

    /** alpha 0..255 replaces the colour's own alpha. */
    public void colorTextViewWithAlpha(Context context, int color, int alpha, TextView view) {
        // The low 24 bits keep the RGB and alpha takes the top byte, so textColor 0xDE000000 with
        // alpha 0x99 gives 0x99000000.
        setTextColor(context, (color & 0xFFFFFF) | (alpha << 24), view);
    }

    public void tintDrawable(Context context, int color, Drawable drawable) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the tint doesn't reach other drawables
            // from the same resource that share its constant state.
            drawable.mutate().setTint(color);
        }
    }

    public void styleRoot(Context context, View root) {
        root.setBackgroundColor(backgroundColor);
    }

    public void colorEditText(Context context, EditText editText) {
        editText.setTextColor(textColor);
        editText.setBackgroundTintList(ColorStateList.valueOf(accentColor));
    }

    /**
     * These parameters shadow the fields, so the buttons take the caller's colours, not the
     * theme's. Null entries are skipped.
     */
    public void colorButtons(Context context, int backgroundColor, int textColor, Button... buttons) {
        for (Button button : buttons) {
            if (button != null) {
                button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
                button.setTextColor(textColor);
            }
        }
    }

    /** Preference row: title in the text colour, summary in a lighter one. */
    public void applyPreferenceTheme(Context context, View view) {
        setTextColor(context, textColor, view.findViewById(android.R.id.title));
        // 0x99 is about 60% opacity, so in a light theme the summary becomes 0x99000000.
        colorTextViewWithAlpha(context, textColor, 0x99, view.findViewById(android.R.id.summary));
    }

    public void applyCategoryTheme(Context context, View view) {
        // Category titles take the accent colour, which sets them apart from ordinary rows.
        setTextColor(context, accentColor, view.findViewById(android.R.id.title));
    }

    public void applySwitchTheme(Context context, View view) {
        applyPreferenceTheme(context, view);
        // Walks the row's whole subtree, so a switch at any depth is tinted.
        tintSwitches(view);
    }

    private void tintSwitches(View view) {
        // Switch comes before CompoundButton because it is a subclass of it. A Switch gets its
        // thumb tinted, other compound buttons get their button drawable tinted, and the walk goes
        // no deeper on that branch.
        if (view instanceof Switch) {
            ((Switch) view).setThumbTintList(ColorStateList.valueOf(accentColor));
        } else if (view instanceof CompoundButton) {
            ((CompoundButton) view).setButtonTintList(ColorStateList.valueOf(accentColor));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintSwitches(group.getChildAt(i));
            }
        }
    }
}
