// Stand-in for the Live SDK's session (the SDK is served by no registry): the tokens of a sign-in.
package com.teltario.service.OneDriveAuthenticator.sdk;

import java.util.Date;

public class Session {
    private final String accessToken;
    private final String refreshToken;
    private final Date expiresIn;

    Session(String accessToken, String refreshToken, Date expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpiresIn() {
        return expiresIn;
    }
}
