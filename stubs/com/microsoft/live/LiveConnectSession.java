// Stand-in for the Live SDK's session (the SDK is served by no registry): the tokens of a sign-in,
// set by the sign-in or by a caller that restores stored tokens (a = access token, expiry and
// scopes, b = refresh token).
package com.microsoft.live;

import java.util.Date;

public class LiveConnectSession {
    private String accessToken;
    private String refreshToken;
    private Date expiresIn;
    private Iterable<String> scopes;

    public void a(Iterable<String> scopes) {
        this.scopes = scopes;
    }

    public void a(String accessToken) {
        this.accessToken = accessToken;
    }

    public void a(Date expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void b(String refreshToken) {
        this.refreshToken = refreshToken;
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
