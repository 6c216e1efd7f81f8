/*
 * An AccountHelperStub for TokenHelperService that forwards each call to the service's
 * authManager. Each method that takes a callback registers it before starting the request, because
 * results reach callers only through the registered callback list, matched by hash code. The
 * registerCallback override itself does nothing. getAccountNames is the one method that reads the
 * clouds content provider.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

class TokenServiceStub extends AccountHelperStub {
    final TokenHelperService service;

    TokenServiceStub(TokenHelperService tokenHelperService) {
        this.service = tokenHelperService;
    }

    /**
     * Left empty; registration happens inside each request method instead.
     */
    @Override
    public void registerCallback(AccountCallback accountCallback) {
    }

    @Override
    public List<String> getAccountNames() {
        // When the resolver returns no cursor, the provider instance is queried directly. Each
        // row's first column is taken as a name, and with no cursor the list is empty.
        Uri uri = Uri.parse("content://com.teltario.service.account.clouds/available");
        ArrayList names = new ArrayList();
        Cursor cursor = this.service.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            cursor = CloudsProvider.getInstance(this.service.getApplicationContext()).query(uri, null, null, null, null);
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
            cursor.close();
        }
        return names;
    }

    @Override
    public void removeAccountTokens(String accountType, String authType) {
        // refreshAuthToken invalidates the current token of the first account of that type.
        this.service.authManager.refreshAuthToken(accountType, authType);
    }

    @Override
    public void getAuthToken(String accountType, String authType, AccountCallback accountCallback) {
        // Registration must come first, because a result dispatched earlier would find no callback
        // and be dropped.
        this.service.authManager.registerCallback(accountCallback);
        this.service.authManager.requestAuthTokenByType(accountType, authType, accountCallback);
    }

    @Override
    public void getAuthTokenForType(String accountName, String accountType, String authType, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        this.service.authManager.requestAuthTokenForAccount(accountName, accountType, authType, accountCallback);
    }

    @Override
    public boolean isAccountAvailable(String accountType) {
        return this.service.authManager.hasAccountType(accountType);
    }

    @Override
    public void addAccount(String accountType, String authType, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        // Requests a token for the first account of the type, opening the login screen when there
        // is none.
        this.service.authManager.requestAuthToken(accountType, authType, accountCallback);
    }

    @Override
    public void addAccountForType(String accountName, String accountType, String authType, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        // An existing "com.teltario.account.asusservice" account is signed in again through
        // AwsTokenLoadTask; other cases fall back to requestAuthTokenForAccount.
        this.service.authManager.requestAsusServiceToken(accountName, accountType, authType, accountCallback);
    }

    @Override
    public void confirmCredentials(String accountType, String authType, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        // Same path as addAccountForType, with a null account name.
        this.service.authManager.requestAuthTokenAnyAccount(accountType, authType, accountCallback);
    }
}
