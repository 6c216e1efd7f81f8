/*
 * Renders a user's id and password as an aaa XML body for the token call.
 */
package app.net.model;

/** Asks a service gateway for a user's token. */
public class TokenRequest extends ServiceGatewayRequest {
    private final String userId;
    private final String password;

    public TokenRequest(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    public String toXml() {
        // Same escaping as the other requests: & first, then < and >, and null gives an empty
        // element.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><aaa><userid>" + escape(userId)
                + "</userid><password>" + escape(password) + "</password></aaa>";
    }
}
