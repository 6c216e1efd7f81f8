/*
 * Shows a what's-new dialog with three news texts and one button, built from
 * news_message_dialog_layout. On attach, the hosting context becomes the listener if it implements
 * WhatsNewDialogCallback. A button press reports confirmation and dismisses the dialog, and
 * onDismiss then reports the dismissal, so the listener sees both calls in that order. On a
 * configuration change, the window content is rebuilt from the same layout and the button is
 * rewired. show skips adding the dialog when a fragment with the same tag already exists.
 */
package com.teltario.filemanager.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.filemanager.R;

public class WhatsNewDialogFragment extends android.app.DialogFragment {
    public static final String TAG = WhatsNewDialogFragment.class.getSimpleName();
    /**
     * Package-private so both click listeners can read it; it stays null when the host does not
     * implement the callback.
     */
    WhatsNewDialogCallback listener;

    public static WhatsNewDialogFragment newInstance() {

        WhatsNewDialogFragment fragment = new WhatsNewDialogFragment();
        return fragment;
    }

    /**
     * Takes the context as listener if it implements WhatsNewDialogCallback, otherwise leaves it unset.
     */
    private void attachListener(Context context) {
        // Both onAttach overloads can run for the same attach, so the null check keeps the first
        // result instead of assigning the listener twice.
        if (listener == null) {
            try {
                listener = (WhatsNewDialogCallback) context;
            } catch (ClassCastException e) {
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Window window = this.getDialog().getWindow();
        if(window != null) {
            // Replacing the content view discards the old views, so the texts and the button
            // listener must be set again on the new ones.
            window.setContentView(R.layout.news_message_dialog_layout);
            TextView msg1 = (TextView)window.findViewById(R.id.tv_news_1);
            TextView msg2 = (TextView)window.findViewById(R.id.tv_news_2);
            TextView msg3 = (TextView)window.findViewById(R.id.tv_news_3);
            if(msg1 != null)
                msg1.setText(getResources().getText(R.string.news_v41));
            if(msg2 != null)
                msg2.setText(getResources().getText(R.string.news_v42));
            if(msg3 != null)
                msg3.setText(getResources().getText(R.string.news_v43));
            Button dismiss  = (Button)window.findViewById(R.id.news_message_dialog_button);
            // A separate listener class is used here, but it does the same as the one wired up in
            // onCreateDialog.
            dismiss.setOnClickListener(new WhatsNewDialogRelayoutClickListener(this));
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.news_message_dialog_layout, null);
        TextView msg1 = (TextView)rootView.findViewById(R.id.tv_news_1);
        TextView msg2 = (TextView)rootView.findViewById(R.id.tv_news_2);
        TextView msg3 = (TextView)rootView.findViewById(R.id.tv_news_3);
        if(msg1 != null)
            msg1.setText(getResources().getText(R.string.news_v41));
        if(msg2 != null)
            msg2.setText(getResources().getText(R.string.news_v42));
        if(msg3 != null)
            msg3.setText(getResources().getText(R.string.news_v43));

        // The dialog's theme comes from the WhatsNewDialog style rather than from ThemeUtils.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhatsNewDialog);
        builder.setView(rootView);
        Button dismiss = (Button) rootView.findViewById(R.id.news_message_dialog_button);
        dismiss.setOnClickListener(new WhatsNewDialogClickListener(this));
        return builder.create();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs for every dismissal, including the one triggered by the button, so
        // onNewsDismissed follows onNewsConfirmed after a press.
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onNewsDismissed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        // Pending transactions are run first so that a show committed just before is visible to
        // findFragmentByTag; two quick calls with TAG then add only one dialog.
        manager.executePendingTransactions();
        if(manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}
