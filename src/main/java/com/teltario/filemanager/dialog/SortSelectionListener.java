/*
 * Reports a chosen option's index and text, or a cancellation.
 */
package com.teltario.filemanager.dialog;

public interface SortSelectionListener {
    void onOptionChosen(int index, String text);

    void onCancelled();
}
