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

    @Override
    public void registerCallback(AccountCallback accountCallback) {
    }

    @Override
    public List<String> getAccountNames() {
        Uri parse = Uri.parse("content://com.teltario.service.account.clouds/available");
        ArrayList arrayList = new ArrayList();
        Cursor query = this.service.getContentResolver().query(parse, null, null, null, null);
        if (query == null) {
            query = CloudsProvider.getInstance(this.service.getApplicationContext()).query(parse, null, null, null, null);
        }
        if (query != null) {
            while (query.moveToNext()) {
                arrayList.add(query.getString(0));
            }
            query.close();
        }
        return arrayList;
    }

    @Override
    public void removeAccountTokens(String str, String str2) {
        this.service.authManager.refreshAuthToken(str, str2);
    }

    @Override
    public void getAuthToken(String str, String str2, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        this.service.authManager.requestAuthTokenByType(str, str2, accountCallback);
    }

    @Override
    public void getAuthTokenForType(String str, String str2, String str3, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        this.service.authManager.requestAuthTokenForAccount(str, str2, str3, accountCallback);
    }

    @Override
    public boolean isAccountAvailable(String str) {
        return this.service.authManager.hasAccountType(str);
    }

    @Override
    public void addAccount(String str, String str2, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        this.service.authManager.requestAuthToken(str, str2, accountCallback);
    }

    @Override
    public void addAccountForType(String str, String str2, String str3, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        this.service.authManager.requestAsusServiceToken(str, str2, str3, accountCallback);
    }

    @Override
    public void confirmCredentials(String str, String str2, AccountCallback accountCallback) {
        this.service.authManager.registerCallback(accountCallback);
        this.service.authManager.requestAuthTokenAnyAccount(str, str2, accountCallback);
    }
}
