/*
 * Serves an SQLite database of cloud services through content URIs. The available, exclude and
 * action_filterout paths run fixed joins filtered by caller app and by a locale derived from
 * system properties, cache the rows, and then filter them on each call by whether a required
 * package is installed at a newer version. The raw_sql and authToken paths pass table names or SQL
 * text straight to the database. Cache fills and onLowMemory lock the same provider object, and
 * token methods hand their work to CloudTokenTask.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudsProvider extends ContentProvider {

    /**
     * Keys for the parameter map given to CloudTokenTask; deleteAuthToken uses commandKey with the
     * deleteKey value, plus the account type and token type keys.
     */
    public static String commandKey = "command";

    public static String queryKey = "query";

    public static String insertKey = "insert";

    public static String deleteKey = "delete";

    public static String authTokenKey = "authToken";

    public static String authTokenTypeKey = "authTokenType";

    public static String accountNameKey = "accountName";

    public static String accountTypeKey = "accountType";

    /**
     * Maps the five paths of one authority to codes 0 to 4 in the static block; an unregistered
     * path gives NO_MATCH, which each switch below sends to its throwing default.
     */
    protected static UriMatcher uriMatcher = null;

    static Uri authTokenUri;

    static CloudsProvider instance;

    private final String dropboxAccountType = "com.dropbox.android.account";

    private final String asusAccountType = "com.teltario.asusservice.aae";

    /**
     * Keyed by caller app name, so each name runs its SQL once until onLowMemory clears the map.
     */
    private HashMap<String, List<CloudRequest>> availableCloudsCache = new HashMap<String, List<CloudRequest>>();

    /**
     * An empty list here counts as not yet loaded, so a query that finds no rows runs again on
     * every call.
     */
    private List<CloudRequest> excludedClouds = new ArrayList<CloudRequest>();

    private List<CloudRequest> actionClouds = new ArrayList<CloudRequest>();

    private Context context;

    private CloudsDbHelper databaseHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.teltario.service.account.clouds", "available",
                0);
        uriMatcher.addURI("com.teltario.service.account.clouds", "exclude", 1);
        uriMatcher
                .addURI("com.teltario.service.account.clouds", "action_filterout", 2);
        // The * matches exactly one segment, so raw_sql/clouds gives code 3 while raw_sql alone or
        // raw_sql/a/b does not match.
        uriMatcher
                .addURI("com.teltario.service.account.clouds", "raw_sql/*", 3);
        uriMatcher.addURI("com.teltario.service.account.clouds", "authToken", 4);
        authTokenUri = Uri.parse("content://com.teltario.service.account.clouds/authToken");
    }

    private Cursor queryRaw(final String strRawSql) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        return db.rawQuery(strRawSql, null);
    }

    /**
     * Returns name, account_type and authtoken_type rows for the caller app named in the first
     * projection element, or for "all" when the projection is null or empty. Rows for that name
     * are built once and then filtered by package version on every call, and the AT&T device
     * always gets an empty cursor.
     */
    private synchronized Cursor queryAvailableClouds(final String[] callerApp) {
        Cursor cursor = null;
        String appName = "all";
        if (callerApp != null && callerApp.length > 0)
            appName = callerApp[0];

        if (!availableCloudsCache.containsKey(appName)) {
            String locale = getLocale();
            Log.d("CloudsProvider", "getAvailableClouds locale:" + locale);
            // Both filters test bit masks: with a caller_app id of 4 and caller_app_ids of 6, 6 &
            // 4 = 4 is non-zero and the row matches, while caller_app_ids of 3 gives 0 and the row
            // is dropped. The locale mask works the same way.
            String whereClauseApp = " caller_app_ids & (select id from caller_app where name=?) != 0";
            String whereClauseLocale = " locale_ids & (select id from locale where zone='" + locale + "') != 0";
            String sql = "select [name],[account_type],[authtoken_type],[package],[version],[caller_app_ids],[locale_ids] "
                    + " from clouds inner join [relation] on clouds.[id]=relation.[cloud_id]"
                    + " where " + whereClauseApp + " AND " + whereClauseLocale;
            List<CloudRequest> newCache = new ArrayList<CloudRequest>();

            try {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                cursor = db.rawQuery(sql, new String[] { appName });
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        newCache.add(cloudFromCursor(cursor));
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // The key is the app name only, so rows chosen with the locale at first fill are
            // reused even if getLocale later returns a different value.
            availableCloudsCache.put(appName, newCache);
        }
        MatrixCursor result = new MatrixCursor(new String[] { "name", "account_type", "authtoken_type" });

        if (!isAttDevice()) {
            for (CloudRequest cr : availableCloudsCache.get(appName)) {
                // As cloudFromCursor maps the columns, requestName holds account_type here and
                // authToken holds version.
                Boolean include = isPackageAvailable(cr.authenticatorType, cr.authToken);
                // Dropbox is always listed as available.
                if (dropboxAccountType.equals(cr.requestName)) {
                    include = true;
                }

                if (include) {
                    result.addRow(new Object[] { cr.action, cr.requestName, cr.accountType });
                }
            }
        }

        return result;
    }

    /**
     * Sets context before calling onCreate, so onCreate keeps it instead of calling getContext. A
     * provider that the system creates through onCreate never stores itself in instance.
     */
    public static CloudsProvider getInstance(final Context context) {
        // Ensure the singleton instance is properly loaded.
        if (instance == null) {
            instance = new CloudsProvider();
            instance.context = context;
            instance.onCreate();
        }

        return instance;
    }

    /**
     * Copies each column that is present and leaves fields for absent columns unset, so queries
     * that select different columns fill different fields. The mapping is name to action,
     * account_type to requestName, authtoken_type to accountType, package to authenticatorType,
     * version to authToken, intent to authTokenType, and action to accountName.
     */
    private CloudRequest cloudFromCursor(Cursor cursor) {
        CloudRequest cr = new CloudRequest(this);

        int index = cursor.getColumnIndex("name");
        if (index != -1)
            cr.action = cursor.getString(index);

        index = cursor.getColumnIndex("account_type");
        if (index != -1)
            cr.requestName = cursor.getString(index);

        index = cursor.getColumnIndex("authtoken_type");
        if (index != -1)
            cr.accountType = cursor.getString(index);

        index = cursor.getColumnIndex("package");
        if (index != -1)
            cr.authenticatorType = cursor.getString(index);

        index = cursor.getColumnIndex("version");
        if (index != -1)
            cr.authToken = cursor.getString(index);

        index = cursor.getColumnIndex("intent");
        if (index != -1)
            cr.authTokenType = cursor.getString(index);

        index = cursor.getColumnIndex("action");
        if (index != -1)
            cr.accountName = cursor.getString(index);
        return cr;
    }

    /**
     * Returns true when no package or no minimum version is given. Otherwise it returns true only
     * if the package is installed and its versionName is strictly newer by isVersionNewer; a
     * package that is not installed prints the exception and gives false.
     */
    private boolean isPackageAvailable(final String authenticatorType, final String authToken){
        boolean include = false;
        if (TextUtils.isEmpty(authenticatorType) || TextUtils.isEmpty(authToken)) {
            include = true;
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(authenticatorType, 0);
                include = isVersionNewer(pi.versionName, authToken);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return include;
    }

    /**
     * Splits on dots and uses 0 for any part that is not a plain integer, so "3.2b.1" gives [3, 0,
     * 1]; null or empty input gives null.
     */
    private int[] parseVersion(final String value) {
        int[] results = null;
        if (!TextUtils.isEmpty(value)) {
            String[] versions = value.split("\\.");
            int length;
            if (versions != null) {
                length = versions.length;
                results = new int[length];
                for (int i = 0; i < length; i++) {
                    int tmp = 0;
                    try {
                        tmp = Integer.parseInt(versions[i]);
                    } catch (NumberFormatException e) {

                    }
                    results[i] = tmp;
                }
            }
        }

        return results;
    }
    /**
     * Lists clouds whose locale mask lacks the current locale's bit, the reverse of the test in
     * queryAvailableClouds. The list is cached once without regard to locale or caller, and the
     * package and account checks run on every call.
     */
    private synchronized Cursor queryExcludedClouds() {
        Cursor cursor = null;
        String locale = getLocale();

        if (excludedClouds.isEmpty()) {
            String whereClauseLocale = " locale_ids & (select id from locale where zone='" + locale + "') == 0";
            String sql = "select [name],[account_type],[authtoken_type],[package],[version],[locale_ids] "
                    + " from clouds inner join [relation] on clouds.[id]=relation.[cloud_id]"
                    + " where " + whereClauseLocale;

            try {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        CloudRequest cr = cloudFromCursor(cursor);
                        excludedClouds.add(cr);
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        MatrixCursor result = new MatrixCursor(new String[] { "name", "account_type" });
        for (CloudRequest cr : excludedClouds) {
            Boolean include = isPackageAvailable(cr.authenticatorType, cr.authToken);
            // Dropbox is never listed as excluded.
            if (dropboxAccountType.equals(cr.requestName)) {
                include = false;
            }

            // cr.accountType holds the authtoken_type column here.
            if (asusAccountType.equals(cr.accountType) && "jp".equals(locale)) {
                include = false;
            }

            if (include) {
                result.addRow(new Object[] { cr.action, cr.requestName });
            }
        }

        return result;
    }

    /**
     * Compares parts left to right, up to the shorter length, and lets the first differing part
     * decide. For example, 2.1.5 against 2.1.3 is newer at the third part, while 2.1 against
     * 2.1.0, equal versions, or null input all give false.
     */
    private Boolean isVersionNewer(final String buildVersion, final String requestVersion) {
        boolean newer = false;
        int[] buildVersionList = parseVersion(buildVersion);
        int[] requestVersionList = parseVersion(requestVersion);
        if (buildVersionList != null && requestVersionList != null) {
            final int count = Math.min(requestVersionList.length, buildVersionList.length);
            int buildNumber;
            int requestNumber;
            for (int i = 0; i < count; i++) {
                buildNumber = buildVersionList[i];
                requestNumber = requestVersionList[i];
                if (buildNumber != requestNumber) {
                    newer = buildNumber > requestNumber;
                    break;
                }
            }
        }
        return newer;
    }

    /**
     * Its SQL selects only intent, package, authtoken_type, version and name, so requestName and
     * accountName stay unset here. A row is kept when isPackageAvailable fails, which means the
     * package is missing or not newer than required; a row with an empty package or version is
     * dropped unless the aae override below applies.
     */
    private synchronized Cursor queryActions() {
        Cursor cursor = null;
        String locale = getLocale();
        Boolean att_filterout = isAttDevice();

        if (actionClouds.isEmpty()) {
            String sql = " select [intent],[package],[authtoken_type],[version],[name] from actions join clouds on actions.cloud_id = clouds.id  ";

            try {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        CloudRequest cr = cloudFromCursor(cursor);
                        actionClouds.add(cr);
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        MatrixCursor result = new MatrixCursor(new String[] { "intent", "name" });
        for (CloudRequest cr : actionClouds) {
            Boolean matchVersion = false;
            Boolean include = !isPackageAvailable(cr.authenticatorType, cr.authToken);

            // On jp or AT&T devices the aae actions are always filtered out.
            if (asusAccountType.equals(cr.accountType) && (locale.equals("jp") || att_filterout)) {
                include = true;
            }

            if (include) {
                result.addRow(new Object[] { cr.authTokenType, cr.action });
            }
        }

        return result;
    }

    /**
     * Product names starting with cn, iqy, cucc, cmcc or ctcc give cn. Failing that, a region
     * property starting with cn gives cn, the exact product k015_jp_kdi gives jp, and anything
     * else gives ww. The AT&T check runs last and overrides all of these, so any matching device
     * gets att.
     */
    private String getLocale() {
        String locale = "ww";
        String product_cid = SystemProperties.get("ro.product.name").toLowerCase();
        if (product_cid != null) {
            if(product_cid.startsWith("cn") || product_cid.startsWith("iqy") || product_cid.startsWith("cucc") || product_cid.startsWith("cmcc") || product_cid.startsWith("ctcc"))
                locale = "cn";
            else{
                if(isChinaRegion()) locale = "cn";
                else 
                    if(product_cid.equals("k015_jp_kdi")) locale = "jp";
                    else  locale = "ww";
            }
        }
        if(isAttDevice()) locale = "att";
        return locale;
    }

    private Boolean isChinaRegion() {
        String data = SystemProperties.get("ro.build.asus.oem.region");

        if (data != null)
        {
            if(data.toLowerCase().startsWith("cn")) return true;
        }

        return false;
    }

    /**
     * Returns true only when the product is pf450cl and the sku is att, each compared after
     * lowercasing.
     */
    private Boolean isAttDevice() {
        String att = SystemProperties.get("ro.build.product").toLowerCase();
        String att_sku = SystemProperties.get("ro.build.asus.sku").toLowerCase();
        boolean isAttModel = false;

        if("pf450cl".equals(att) && "att".equals(att_sku)){
            isAttModel = true;
        }

        return isAttModel;
    }

    /**
     * Queries the token for the account.
     */
    public TokenRecord getAuthToken(final String accountName, final String accountType, final String authTokenType) {
        CloudTokenTask tokenTask = new CloudTokenTask(this);
        return tokenTask.queryToken(accountName, accountType, authTokenType);
    }

    /**
     * Stores the token for the account.
     */

    public void setAuthToken(Account account, final String authTokenType, final String authToken) {
        CloudTokenTask tokenTask = new CloudTokenTask(this);
        tokenTask.insertToken(account, authTokenType, authToken);
    }

    /**
     * Leaves accountName and authToken out of the map and passes it to a new task's execute.
     */
    public void deleteAuthToken(final String accountType, final String authTokenType) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(CloudsProvider.commandKey, CloudsProvider.deleteKey);
        parameters.put(CloudsProvider.accountTypeKey, accountType);
        parameters.put(CloudsProvider.authTokenTypeKey, authTokenType);

        CloudTokenTask tokenTask = new CloudTokenTask(this);
        tokenTask.execute(parameters);
    }

    /**
     * For raw_sql/<table>, deletes matching rows from the last path segment's table, such as
     * clouds for .../raw_sql/clouds, and returns the row count. For authToken, runs the where text
     * as a whole SQL statement, ignores args and returns 0.
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] args) {
        String tableName = uri.getLastPathSegment();
        int count=0;
        switch (uriMatcher.match(uri)) {
        case 3:
            // for raw sql
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            count = db.delete(tableName, where, args);
            break;
        case 4:
            databaseHelper.getWritableDatabase().execSQL(where);
            break;
        default:
            throw new IllegalArgumentException("unknown uri: " + uri);
        }
        return count;
    }

    @Override
    protected void finalize() {
        onLowMemory();
    }

    public String getType(final Uri uri) {
        String type = "";
        switch (uriMatcher.match(uri)) {
        case 0:
            type = "vnd.android.cursor.dir/clouds.db";
            break;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    /**
     * For raw_sql/<table>, inserts values into that table. For authToken, runs the rawsql value as
     * SQL; a missing key makes values.get return null, so toString throws. The passed URI is
     * returned unchanged.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        String tableName = uri.getLastPathSegment();
        String sql;

        switch (uriMatcher.match(uri)) {
        case 3:
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.insert(tableName, null, values);
            break;
        case 4:
            sql = values.get("rawsql").toString();
            databaseHelper.getWritableDatabase().execSQL(sql);
            break;
        default:
            throw new IllegalArgumentException("unknown uri: " + uri);
        }
        return uri;
    }

    /**
     * Keeps a context already set by getInstance and otherwise takes it from the framework, then
     * builds the helper for clouds.db.
     */
    @Override
    public boolean onCreate() {
        if (context == null) {
            context = getContext();
        }
        databaseHelper = new CloudsDbHelper(context, "clouds.db");
        return true;
    }

    /**
     * Takes the same lock as the synchronized query methods, so a clear never interleaves with a
     * cache fill; the next query rebuilds whatever it needs.
     */
    @Override
    public void onLowMemory() {
        synchronized (this) {
            for (String key : availableCloudsCache.keySet()) {
                availableCloudsCache.get(key).clear();
            }

            availableCloudsCache.clear();
            excludedClouds.clear();
            actionClouds.clear();
        }
    }

    /**
     * For available, the projection carries the caller app name rather than column names. For
     * raw_sql and authToken, the selection runs as SQL text, and selectionArgs, sortOrder and the
     * table segment are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
        case 0:
            cursor = queryAvailableClouds(projection);
            break;

        case 1:
            cursor = queryExcludedClouds();
            break;

        case 2:
            cursor = queryActions();
            break;

        case 3:
            cursor = queryRaw(selection);
            break;

        case 4:
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            cursor = db.rawQuery(selection, null);
            break;

        default:
            throw new IllegalArgumentException("unknown uri: " + uri);
        }
        return cursor;
    }

    /**
     * Only raw_sql/<table> is accepted, and observers of the URI are notified only when at least
     * one row changed.
     */
    @Override
    public int update(final Uri uri, final ContentValues values,
            final String where, final String[] args) {
        String tableName = uri.getLastPathSegment();
        int count = 0;

        switch (uriMatcher.match(uri)) {
        case 3:
            // for raw sql
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            count = db.update(tableName, values, where, args);
            if (count > 0) {
                ContentResolver resolver = context.getContentResolver();
                resolver.notifyChange(uri, null);
            }
            break;

        default:
            throw new IllegalArgumentException("unknown uri: " + uri);
        }
        return count;
    }
}
