/*
 * First page of the login flow. It inflates the startup layout and hides one message block when
 * the locale check reports Japanese. The register button asks the host for page 1, and the sign-in
 * button goes to PageNavClickListener. Going back from this page finishes the whole activity
 * rather than moving to another page.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.Ids;
import com.teltario.service.AccountAuthenticator.Layouts;

public class StartupFragment extends BaseLoginFragment {
    public static String TAG4 = "AsusStartupFragment";
    private Context context;

    @Override
    public void goToStartPage() {
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View view;

        context = getActivity();
        view = inflater.inflate(Layouts.asus_startup_fragment, container, false);

        LinearLayout msgContent1 = (LinearLayout)view.findViewById(Ids.msg_content_1);
        // Only msg_content_1 is hidden; the rest of the layout is the same for every locale.
        if (com.teltario.service.AccountAuthenticator.helper.TokenHelper.isJapaneseLocale()) {
            msgContent1.setVisibility(View.GONE);
        }
        Button registerButton = (Button)view.findViewById(Ids.register);
        Button signInButton = (Button)view.findViewById(Ids.signIn);

        registerButton.setOnClickListener(new StartupRegisterListener(this));
        signInButton.setOnClickListener(new PageNavClickListener(this));
        return view;
    }

}
