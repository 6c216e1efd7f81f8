package app.net.model;

import android.os.Build;

/** How this client names itself to the web-storage servers (cookies, download and upload parameters). */
public class ApiConstants {
    /** The service id, sent as sid in cookies and as dis in relay addresses. */
    public static final String SESSION_ID = "filemanager";
    public static final String DIS = SESSION_ID;
    public static final String CLIENT = "android";
    public static final String VERSION = "1.0";
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String PRODUCT = Build.MODEL;
    /** The program key that signs a developer's Authorization header (the upload's consumer secret). */
    public static final String USER_AGENTOR = "YOUR_CONSUMER_SECRET";

    public String getSid() { return SESSION_ID; }

    public String getClient() { return CLIENT; }

    public String getVersion() { return VERSION; }

    public String getManufacturer() { return MANUFACTURER; }

    public String getProductModel() { return PRODUCT; }
}
