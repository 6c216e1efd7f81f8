package com.teltario.filemanager.dialog;

import com.teltario.filemanager.paste.FilePair;
import com.teltario.filemanager.paste.PasteController;

/**
 * The name clash of a paste (displayDialog id 7): the paste worker sent the FilePair and waits;
 * the answer goes to PasteController.
 */
public class VFileExistDialogFragment extends ConflictDialogState {

    public static VFileExistDialogFragment newInstance(FilePair pair) {
        VFileExistDialogFragment dialog = new VFileExistDialogFragment();
        dialog.setArguments(arguments(pair.getTarget()));
        return dialog;
    }

    @Override
    protected void onChosen() {
        PasteController.answer(getChoice(), isApplyToAll());
    }
}
