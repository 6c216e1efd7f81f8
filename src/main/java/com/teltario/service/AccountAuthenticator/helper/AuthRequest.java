/*
 * Holds one pending token request: its activity, account and token types, the callback id that
 * routes its reply, and the request code of any authenticator screen started for it. The
 * AccountManager callbacks fill newResult's Bundle with an outcome and dispatch it.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AuthRequest {
    public Activity activity;
    public String accountType;
    public String authType;
    public String accountName;
    /**
     * Sent back as key_callback_id; AddAccountCallback also looks up the registered callback by
     * it.
     */
    int callbackId;
    public String command;
    public Intent intent;
    boolean refresh;
    /**
     * Set to callbackId when an authenticator activity is started for a result.
     */
    int requestId;

    public AuthRequest(Activity activity, String accountType, String authType, int callbackId,
                       String command) {
        this.activity = activity;
        this.accountType = accountType;
        this.authType = authType;
        this.callbackId = callbackId;
        this.command = command;
    }

    /** The reply of a token fetch for this request, before its outcome is added. */
    Bundle newResult() {
        Bundle result = new Bundle();
        // Marked as a get reply whatever command holds.
        result.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        result.putString("authenticator_types", authType);
        result.putInt("key_callback_id", callbackId);
        return result;
    }
}
