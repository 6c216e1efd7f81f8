/*
 * Renders a user's id and password as a requestservicegateway XML body.
 */
package app.net.model;

/** Asks the service portal which service gateway serves a user. */
public class ListRequest extends ServiceGatewayRequest {
    private final String userId;
    private final String password;

    public ListRequest(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    public String toXml() {
        // Escaping turns &, < and > into entities, and a null id or password becomes an empty
        // element.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><requestservicegateway><userid>" + escape(userId)
                + "</userid><password>" + escape(password) + "</password></requestservicegateway>";
    }
}
