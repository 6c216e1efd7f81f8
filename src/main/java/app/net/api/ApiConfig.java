package app.net.api;

/** The web-storage session of one user: credentials, the servers handed out and the token. */
public class ApiConfig {
    /** Host of the service portal. */
    public static String defaultConfig = "sp.vendor.example";

    public String userid;
    public String hashedPassword;
    public String serviceGateway;
    public String token;
    public String searchServer;
    public String infoRelay;
    public String webRelay;
    public String packageDisplay;
    public String capacity;
    public String expireDate;
    public String accountSyncState;
    /** Host of the entry-info calls (the info relay). */
    public String host;
    /** Suffix of the search server's path (none by default). */
    public String apiKey = "";
    /** The user's top folder, and the folder listed or uploaded into last. */
    public String mySyncFolderId;
    public String currentFolderId;
    /** The folder listed last and its display name. */
    public String folderId;
    public String folderInfo;
    /** The home cloud device's answers to its token: the user's display name, the family folder, its admin and the free space. */
    public String display;
    public String teamFolderId;
    public String teamAdmin;
    public String diskFreeSpace;
    /** The home cloud tasks' parent folder, and the one before it. */
    public String parentFolderId;
    public String parentName;
    public String prevParentFolderId;
    public String prevParentName;
}
