/*
 * Holds what a service gateway returns for a token request; TokenResponseHandler fills it field by
 * field as elements close.
 */
package app.net.model;

/** A service gateway's answer to a token request: the token, the user's servers and package. */
public class TokenResponse extends BaseItem {
    /**
     * Null until a token element is parsed.
     */
    private String token;
    private String searchServer;
    private String infoRelay;
    private String webRelay;
    /**
     * Created with the response and final, so getPackageInfo never gives null and a parser can set
     * its fields without creating it. Fields stay null when the answer lacks them.
     */
    private final PackageInfo packageInfo = new PackageInfo();

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }

    public String getSearchServer() { return searchServer; }

    public void setSearchServer(String searchServer) { this.searchServer = searchServer; }

    public String getInfoRelay() { return infoRelay; }

    public void setInfoRelay(String infoRelay) { this.infoRelay = infoRelay; }

    public String getWebRelay() { return webRelay; }

    public void setWebRelay(String webRelay) { this.webRelay = webRelay; }

    public PackageInfo getPackageInfo() { return packageInfo; }

    /** The storage package the user holds. */
    public static class PackageInfo {
        /**
         * Package-private strings kept as the server sends them; capacity and expireDate are not
         * parsed.
         */
        String displayName;
        String capacity;
        String expireDate;

        public String getDisplayName() { return displayName; }

        public void setDisplayName(String displayName) { this.displayName = displayName; }

        public String getCapacity() { return capacity; }

        public void setCapacity(String capacity) { this.capacity = capacity; }

        public String getExpireDate() { return expireDate; }

        public void setExpireDate(String expireDate) { this.expireDate = expireDate; }
    }
}
