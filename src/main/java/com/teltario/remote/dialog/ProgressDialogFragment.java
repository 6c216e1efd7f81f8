/*
 * Indeterminate progress dialog whose message depends on an integer type passed through
 * newInstance: 0 for cloud storage login, 1 for loading, 2 for stream URL info. Any other type
 * leaves no message. It keeps the screen on and ignores outside taps but allows cancel. Cancelling
 * a type 1 dialog sends a remote request with code 15 through FileManagerProvider.
 */
package com.teltario.remote.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.filemanager.R;
import com.teltario.remote.utility.FileManagerProvider;

public class ProgressDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private int type = 0;

    /**
     * The type is kept in the arguments bundle so it survives recreation of the fragment by the
     * system.
     */
    public static ProgressDialogFragment newInstance(int type)
    {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // onCancel reads this field, so it holds the argument only after the dialog has been
        // created; before that it is 0.
        type = getArguments().getInt("type");
        Dialog dialog = new ProgressDialog(getActivity(),ProgressDialog.THEME_HOLO_LIGHT);
        if (type == 0)
        {
        	((ProgressDialog) dialog).setMessage(getResources().getString(R.string.logging_cloud_storage));
        }
        else if (type == 1)
        {
        	((ProgressDialog) dialog).setMessage(getResources().getString(R.string.loading));
        }
        else if (type == 2)
    	{
        	((ProgressDialog) dialog).setMessage(getResources().getString(R.string.dialog_load_stream_url_info));
    	}
        ((ProgressDialog) dialog).setIndeterminate(true);
        dialog.getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.setCanceledOnTouchOutside(false);
        // Together with setCanceledOnTouchOutside(false), the back key cancels the dialog but
        // outside taps don't.
        setCancelable(true);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    	
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        if (type == 1) {
            FileManagerProvider.getInstance(getActivity()).sendRemoteRequest(null, null, null, null, 15);
        }
        super.onCancel(dialog);
    }
}
