/*
 * CheckBoxPreference that, whenever its row is bound, tints the row's checkbox with the app
 * primary color in both states and sets that color as its highlight.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.filemanager.R;

public class FileManagerCheckBoxPreference extends CheckBoxPreference {

    protected FileManagerCheckBoxPreference() {
        super(null);
    }

    public FileManagerCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Any Throwable from the lookup or styling is swallowed, leaving the row as the superclass
        // bound it.
        try {
            // Rows whose layout has no android.R.id.checkbox are left untouched.
            CheckBox checkbox = (CheckBox)view.findViewById(android.R.id.checkbox);
            if (checkbox != null) {
                // The negative attribute matches the unchecked state and the second entry matches
                // checked. Both map to the same color, so the tint does not change on toggle.
                ColorStateList colorStateList = new ColorStateList(
                        new int[][] {
                                new int[] { -android.R.attr.state_checked },
                                new int[] { android.R.attr.state_checked }
                        },
                        new int[] {
                                view.getResources().getColor(R.color.app_primary_color),
                                view.getResources().getColor(R.color.app_primary_color)
                        }
                );
                checkbox.setHighlightColor(view.getResources().getColor(R.color.app_primary_color));
                checkbox.setButtonTintList(colorStateList);
            }
        } catch (Throwable t) {
        }
    }
}
