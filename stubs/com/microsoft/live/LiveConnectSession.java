// Stand-in for the Live SDK's session (the SDK is served by no registry): the tokens of a sign-in,
// set by the sign-in or by a caller that restores stored tokens.
package com.microsoft.live;

import java.util.Date;

public class LiveConnectSession {
    private String accessToken;
    private String refreshToken;
    private Date expiresIn;
    private Iterable<String> scopes;

    public void setScopes(Iterable<String> scopes) {
        this.scopes = scopes;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(Date expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setRefreshToken(String refreshToken) {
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
