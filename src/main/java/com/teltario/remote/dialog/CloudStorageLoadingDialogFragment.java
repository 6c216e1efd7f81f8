/*
 * Progress dialog fragment whose message is chosen by an integer type stored in its arguments. If
 * the dialog of type 1 is cancelled, a request is also sent through FileManagerProvider.
 */
package com.teltario.remote.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.teltario.remote.utility.FileManagerProvider;

public class CloudStorageLoadingDialogFragment extends DialogFragment implements
                DialogInterface.OnClickListener {
    
    /**
     * Filled in onCreateDialog and read in onCancel. It stays 0 until the dialog is created.
     */
    private int type = 0;
    public static CloudStorageLoadingDialogFragment newInstance(int type) {
        CloudStorageLoadingDialogFragment frag = new CloudStorageLoadingDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savingInstanceState){
        // Read from the arguments, not kept only in the field, so the value survives when the
        // fragment is recreated.
        type = getArguments().getInt("type");
        Dialog dialog = new ProgressDialog(getActivity(),
                        ProgressDialog.THEME_HOLO_LIGHT);
        // Types 0, 1 and 2 each pick a fixed string resource id. Any other type leaves the dialog
        // without a message.
        if (type == 0) {
            ((ProgressDialog)dialog).setMessage(getResources().getString(
                            2131231355));
        }else if (type == 1) {
            ((ProgressDialog)dialog).setMessage(getResources().getString(
                            2131231011));
        }else if (type == 2) {
            ((ProgressDialog)dialog).setMessage(getResources().getString(
                            2131231423));
        }
        ((ProgressDialog)dialog).setIndeterminate(true);
        
        // Keeps the screen on while the dialog is visible. Outside touches don't dismiss it, but
        // back still cancels it.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((ProgressDialog)dialog).setCanceledOnTouchOutside(false);
        setCancelable(true);
        
        return dialog;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only type 1 reacts to cancel, by passing four nulls and the code 0x0f to
		// sendRemoteRequest. The super call follows so the normal cancel handling still runs.
		if (type == 1) {
			FileManagerProvider.getInstance(getActivity()).sendRemoteRequest(
					null, null, null, null, 0x0f);
		}
		
		super.onCancel(dialog);
	}
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
