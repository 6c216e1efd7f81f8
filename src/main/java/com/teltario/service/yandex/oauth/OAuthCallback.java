package com.teltario.service.yandex.oauth;

/**
 * Receives the outcome of the Yandex OAuth login flow.
 */
public interface OAuthCallback {
    /**
     * The token is the JSON string built by TokenFetchTask, holding token, token_type and
     * expireDate.
     */
    public void onToken(String token);
    public void onCancel();
    public void onError(String errorMessage);
}
