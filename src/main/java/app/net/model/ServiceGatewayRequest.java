package app.net.model;

/** A request to the service portal, sent as XML. */
public abstract class ServiceGatewayRequest {
    public abstract String toXml();

    protected static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
