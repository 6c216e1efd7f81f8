/*
 * Parses an "@@"-separated token string into session fields, per-kind server lists and optional
 * fallback and SSO values, through the static parse factory, since the constructor is private.
 * parse accepts two layouts: nine or more fields, where three counts size the server lists that
 * follow, or exactly four fields carrying only an SSO flag. Each field is filled once inside parse
 * and then only read through getters. Equality and hashing use only the raw string, so two tokens
 * are equal exactly when they were parsed from the same text.
 */
package com.teltario.service.cloudstorage.client;

import android.util.Log;

/**
 * A class to process App token.
 */
public class AppToken {

    /**
     * True only for a long token that reaches its fallback field, or for the four-field form;
     * other lengths still yield an object with this left false.
     */
    private boolean valid;
    /**
     * The unsplit input; parse always sets it, so equals and hashCode can dereference it.
     */
    private String rawToken;

    private String tokenId;
    private String deviceToken;
    private String clientId;
    private String sessionKey;
    private String sessionSecret;

    /**
     * Read from fields 5 to 7; each count sizes its server array even when fewer fields follow.
     */
    private int sipCount;
    private int stunCount;
    private int turnCount;

    private String fallbackToken; // for sso

    private String ssoFlag;

    public boolean isValid() {
        return valid;
    }

    /** The user's service area ("https://host"), the token's first field. */
    public String getServiceArea() {
        return tokenId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSessionSecret() {
        return sessionSecret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (null == o)
            return false;
        if (o instanceof AppToken) {
            return ((AppToken) o).rawToken.equals(this.rawToken);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return rawToken.hashCode();
    }

    public String getFallbackToken() {
        return fallbackToken;
    }

    public String getSsoFlag() {
        return ssoFlag;
    }

    /**
     * Each array has the length of its count, and slots past the end of the input stay null; all
     * three stay null in the four-field form.
     */
    private String[] sipServers;
    private String[] stunServers;
    private String[] turnServers;

    public String[] getSipServers() {
        return sipServers;
    }

    public String[] getStunServers() {
        return stunServers;
    }

    public String[] getTurnServers() {
        return turnServers;
    }

    private AppToken() {

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("    ssoflag = " + ssoFlag + "\n");
        sb.append("    sip_count = " + sipCount + "\n");
        // The count guard keeps the loop away from the null arrays of a four-field token, whose
        // counts stay zero.
        if (sipCount > 0) {
            for (String s : getSipServers()) {
                sb.append("        sip = " + s + "\n");
            }
        }

        sb.append("    stun_count = " + stunCount + "\n");
        if (stunCount > 0) {
            for (String s : getStunServers()) {
                sb.append("        stun = " + s + "\n");
            }
        }

        sb.append("    turn_count = " + turnCount + "\n");
        if (turnCount > 0) {
            for (String s : getTurnServers()) {
                sb.append("        turn = " + s + "\n");
            }
        }
        return sb.toString();
    }

    public static AppToken parse(String tokenString) {
        // Null or empty input returns null. A parse failure, such as a non-numeric count or a
        // negative count rejected by the array allocation, is logged and also returns null.
        if (tokenString != null && tokenString.length() > 0) {
            try {
                AppToken token = new AppToken();
                token.rawToken = tokenString;

                // String.split drops trailing empty fields, so "a@@b@@" yields two values, which
                // can change which branch applies.
                String[] values = tokenString.split("@@");
                Log.d("AppToken", "jdoe tokens.length:" + values.length);
                if (values.length >= 9) {
                    token.tokenId = values[0];
                    token.deviceToken = values[1];
                    token.clientId = values[2];
                    token.sessionKey = values[3];
                    token.sessionSecret = values[4];

                    token.sipCount = Integer.parseInt(values[5]);
                    token.stunCount = Integer.parseInt(values[6]);
                    token.turnCount = Integer.parseInt(values[7]);

                    // j is the index of the next unread field; the server lists start right after
                    // the three counts.
                    int j = 8;
                    token.sipServers = new String[token.sipCount];
                    // A count larger than the remaining fields stops filling early and leaves
                    // later slots null rather than throwing.
                    for (int i = 0; i < token.sipCount; i++) {
                        if (j + i < values.length) {
                            token.sipServers[i] = values[j + i];
                        } else {
                            break;
                        }
                    }

                    j += token.sipCount;
                    token.stunServers = new String[token.stunCount];
                    for (int i = 0; i < token.stunCount; i++) {
                        if (j + i < values.length) {
                            token.stunServers[i] = values[j + i];
                        } else {
                            break;
                        }
                    }

                    j += token.stunCount;
                    token.turnServers = new String[token.turnCount];
                    for (int i = 0; i < token.turnCount; i++) {
                        if (j + i < values.length) {
                            token.turnServers[i] = values[j + i];
                        } else {
                            break;
                        }
                    }

                    // Example: counts 1, 1 and 0 put the servers at fields 8 and 9, so the
                    // fallback token is field 10, and the token is valid only when at least 11
                    // fields exist.
                    j += token.turnCount;
                    if (j < values.length) {
                        token.fallbackToken = values[j];
                        token.valid = true;
                    }

                    // for sso flag
                    j += 1;
                    Log.d("AppToken", "jdoe j:" + j + ", tokens.length:" + values.length);
                    // The SSO flag is the field after the fallback token (field 11 in the example
                    // above) and is optional even for a valid token.
                    if (j < values.length) {
                        token.ssoFlag = values[j];
                        Log.d("AppToken", "jdoe appToken.ssoflag:" + token.ssoFlag);
                    }
                } else if (values.length == 4) { // for sso
                    // In the four-field form only the last field is kept; every session field
                    // stays null.
                    token.valid = true;
                    token.ssoFlag = values[values.length - 1];
                    Log.d("AppToken", "jdoe tokens.length == 4 appToken.ssoflag:" + token.ssoFlag);
                }

                // Lengths other than four or nine-plus also reach here and return an object with
                // valid false and nothing set but the raw string.
                return token;
            } catch (Exception e) {
                Log.e("AppToken", e.toString());
            }
        }

        return null;
    }
}
