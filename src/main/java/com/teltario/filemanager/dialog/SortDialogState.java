package com.teltario.filemanager.dialog;

/**
 * A sort dialog's choice, which its Confirm (ConfirmClickListener) and Cancel
 * (CancelClickListener) buttons report: the option by index and text, and who hears of it.
 */
class SortDialogState {
    SortSelectionListener listener;
    int selectedIndex;
    String selectedText;
}
