/*
 * Holds a Dropbox user id with its token key and secret, and renders them as a flat JSON-style
 * text object with three fixed keys. The login activity returns this text to its caller as the
 * auth token and also stores it in preferences.
 */
package com.teltario.service.DropboxAuthenticator;

public class AuthToken {

    private long uid;
    private String token;
    private String tokenSecret;
    
    public AuthToken(long uid, String token, String tokenSecret){
        this.uid = uid;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }
    
    @Override
    public String toString(){
        StringBuffer sbToken = new StringBuffer();
        sbToken.append("{");

        sbToken.append("\"").append("ASUS_DROPBOX_UID").append("\":");
        sbToken.append("\"").append(uid).append("\",");

        sbToken.append("\"").append("ASUS_DROPBOX_TOKEN_KEY").append("\":");
        sbToken.append("\"").append(token).append("\",");

        sbToken.append("\"").append("ASUS_DROPBOX_TOKEN_SECRET").append("\":");
        sbToken.append("\"").append(tokenSecret).append("\"");

        sbToken.append("}");
        return sbToken.toString();
    }
}
