package com.teltario.azs.client.versioncheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * The class VersionChecker provides a method {@link #checkVersion(Context)}
 * to check if the AZS version is compatible to the client version.
 */
public class VersionChecker {
    private static final String clientTag = "VersionChecker";
    private static final String AZS_PACKAGE_NAME = "com.teltario.server.azs";
    private static final String METSLI_SERVICE_PACKAGE_NAME = "com.teltario.service.cloudstorage";
    private static final String SNM_SERVICE_NAME = "com.teltario.server.snm.SocialNetworkManagerService";

	private static final int clientVersionCode = 2100;
	private static final String clientVersionName = String.format("%d.%d.%d.%d", 2, 100, 0, 150113);
	private static @Deprecated boolean debugFlag = false;
	
    /**
     * Query the AZS version and compare to the client version.
     * 
     * @param context The context of the application package implementing the activity.
     * @return 0 if fails to retrieve the Service Package Info or {@code context} is {@code null}.<br>
     *          1 if the Service version is compatible to the client.<br>
     *          2 if the Service major version matches but the minor version differs.<br>
     *          3 if the Service version is too new and the client needs update.<br>
     *          4 if the Service version is too old and needs update.<br>
     *          5 if the Service(AZS) is not available.
     * 
     * @see #showUpdateDialog(Context, int, VersionCheckListener)
     */
    public static int checkVersion(Context context) {
        // 0 stays the result for a null context, a null PackageManager or a missing package.
        int ret = 0;
        if (context != null) {
            PackageManager pkm = context.getPackageManager();
            boolean hasService = hasAzsFeature(context);
            if (hasService) {
                if (pkm != null) {
                    PackageInfo serviceInfo = getPackageInfoOrNull(pkm, AZS_PACKAGE_NAME);
                    // The client's own package info is only checked for presence, never compared.
                    PackageInfo clientInfo = getPackageInfoOrNull(pkm, context.getPackageName());
                    if (serviceInfo != null && clientInfo != null) {
                        ret = compareVersion(serviceInfo);
                    }
                }
            } else {
                // Without the AZS system feature, no package lookup is made.
                ret = 5;
            }
        }        
        return ret;
    }
    
    /**
     * AZS wins when both are present; returns null when neither is available.
     */
    public static String getAvailableServicePackage(Context context) {
        String pkgName = null;
        if (hasAzsFeature(context)) {
            pkgName = AZS_PACKAGE_NAME;
        } else if (isServiceEnabled(context, METSLI_SERVICE_PACKAGE_NAME)) {
            pkgName = METSLI_SERVICE_PACKAGE_NAME;
        }
        return pkgName;
    }
    
    /**
     * Check if the input status is "enabled status".
     * <p>Currently enabled status are:
     * <li>PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
     * <li>PackageManager.COMPONENT_ENABLED_STATE_ENABLED
     * 
     * @param status The application enabled setting.
     * @return true if the status belongs to enabled status, false otherwise.
     */
    @SuppressWarnings("deprecation")
    private static boolean isCompatibleStatus(int status) {
        // Any status not listed below, including unknown values, counts as not enabled.
        boolean bRet = true;
        switch (status) {
        case PackageManager.COMPONENT_ENABLED_STATE_ENABLED: 
        case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            bRet = true;
            break;
        case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
        case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
        case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED: 
            bRet = false;
            break;
        default:
            bRet = false;
            break;
        }
        return bRet;
    }
    
    /** Check if the given service package is available */
    private static boolean isServiceEnabled(Context context, String srvPkgName) {
        boolean bRet = false;
        if (srvPkgName != null && context != null) {
            try {
                // The package must declare SNM_SERVICE_NAME; otherwise NameNotFoundException
                // leaves false.
                if (context.getPackageManager().getServiceInfo(
                        new ComponentName(srvPkgName, SNM_SERVICE_NAME), 
                        PackageManager.GET_META_DATA) != null){
                    
                    bRet = isCompatibleStatus(context.getPackageManager().getApplicationEnabledSetting(srvPkgName));
                }
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }
    
	/** Check if the device has AZS feauture. */
    public static boolean hasAzsFeature(Context context) {
        boolean bRet = false;
        if ( context != null ) {
            FeatureInfo[] fts = context.getPackageManager().getSystemAvailableFeatures();
            if (fts != null && fts.length > 0) {
                for (FeatureInfo f : fts) {
                    if (f != null && f.name != null) {
                        if ("asus.software.azs".equals(f.name)) {
                            bRet = true;
                            Log.d(clientTag, "Got software feature = " + f.name);
                            break;
                        }
                    }
                }
            }
        }
        return bRet;
    }

	/**
	 * Create an intent to open AZS from Android Market.
	 * @return {@link Intent}
	 */
	public static Intent createMarketIntent() {
		Intent i = new Intent();
		i.setAction("android.intent.action.VIEW");
		// Only builds the intent; resolving a store app is left to the caller.
		Uri uri = Uri.parse("market://details?id=" + AZS_PACKAGE_NAME);
		i.setData(uri);
		return i;
	}

    /**
     * Show dialog that claims version incompatible if AZS is too old or
     * this client is too old, or that AZS is not found.
     *
     * @param context The context of the application package implementing the activity.
     * @param state The value should be the return value from checkVersion().
     * @param listener Callback for the push button.
     * @return The state passed in, or 0 if {@code context} is {@code null} or not an Activity.
     *
     * @see #checkVersion(Context)
     */
    public static int showUpdateDialog(Context context, int state, VersionCheckListener listener) {
        // For states 1, 2, 5 or unknown values, no dialog is shown and the state is returned
        // unchanged.
        int ret = state;
        if (context == null) {
            ret = 0;
        } else if (!(context instanceof Activity)) {
            Log.d(clientTag, "Wrong context: Activity context is required.");
            ret = 0;
        } else {
            String title = null;
            String msg = null;
            Resources r = context.getResources();
            ApplicationInfo appInfo = context.getApplicationInfo();
            // The app label is inserted into the update messages through String.format.
            String appname = appInfo.loadLabel(context.getPackageManager()).toString();
            // Null when AZS is missing or lacks a non-empty vc_version, which forces local
            // strings.
            Resources azsRes = getAzsResources(context);
            switch (state) {
            case 0:
                title = getLocalizedString( r, azsRes, "alert_title", StringIds.alert_title);
                msg = getLocalizedString( r, azsRes, "alert_msg_not_found", StringIds.alert_msg_not_found);
                break;
            case 3:
                title = getLocalizedString( r, azsRes, "alert_title_update", StringIds.alert_title_update);
                msg = String.format( getLocalizedString( r, azsRes,
                            "alert_msg_client_update", StringIds.alert_msg_client_update),
                            appname );
                break;
            case 4:
                title = getLocalizedString( r, azsRes, "alert_title_update", StringIds.alert_title_update);
                msg = String.format( getLocalizedString( r, azsRes,
                                "alert_msg_azs_update", StringIds.alert_msg_azs_update),
                                appname );
                break;
            default:
                break;
            }
            if (state == 0 || state == 3 || state == 4) {
                // Both buttons report the same state, so the listener sees the checkVersion value
                // as mode.
                DialogClickListener clickListener = new DialogClickListener(listener, state);
                View view = View.inflate(context, LayoutIds.azs_vc_dialog, null);
                if (view != null) {
                    TextView tv = (TextView) view.findViewById(ViewIds.tv);
                    if (tv != null) {
                        tv.setText(msg);
                    }
                    // Not cancelable, so the dialog closes only through OK or Cancel and the
                    // listener always gets a callback.
                    new AlertDialog.Builder(context).setTitle(title).setView(view)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setCancelable(false).show();
                }
            }
        }
        return ret;
    }
	
    /**
     * Compare client and service version to know if they are compatible or not.
     * 
     * @param serviceInfo The package info of the service.
     * @return 3 if service version is newer.
     *           4 if client version is newer.
     *           1 if client is compatible to the service.
     *           2 if the major versions match but the minor versions differ.
     */
	private static int compareVersion(PackageInfo serviceInfo) {
        // Splits the version code at the thousands; e.g. 2100 gives major 2, minor 100 and returns
        // 1.
        int ret = 2;
        int code = serviceInfo.versionCode;
        int major = code / 1000;
        int minor = code - (major * 1000);
        Log.d(clientTag, "AZS package = " + serviceInfo.packageName
                + ", versionName = " + serviceInfo.versionName 
                + ", versionCode = " + code 
                + ", MajorCode = " + major
                + ", MinorCode = " + minor);
        
        Log.d(clientTag, "Client version code = " + clientVersionCode);
        Log.d(clientTag, "Client version name = " + clientVersionName);
        
        // e.g. 3005 gives major 3 and returns 3; 1999 gives major 1 and returns 4; 2105 keeps 2.
        if (major > 2) {
            ret = 3;
        } else if (2 != major) {
            ret = 4;
        } else if (2 == major) {
            if (minor == 100) {
                ret = 1;
            }
        } else {
            ret = 0;
        }
        return ret;
	}
	
	private static int getStringResourceId( Resources r, String name ) {
	    // 0 means not found, either because getIdentifier found nothing or because an argument was
	    // null.
	    int result = 0;
	    if (r != null && name != null) {
	        // Looks the name up in the AZS package, so ids from the local R cannot be used here.
	        result = r.getIdentifier(name, "string", AZS_PACKAGE_NAME);
	    }
	    return result;
	}
	
	private static Resources getAzsResources( Context context ) {
	    Resources r = null;
	    PackageManager pkm = context.getPackageManager();
	    try {
            r = pkm.getResourcesForApplication( AZS_PACKAGE_NAME );
            // Only AZS resources that define a non-empty vc_version are used
            if ( r != null ) {
                int id = getStringResourceId(r, "vc_version");
                if ( id > 0 ) {
                    String version = r.getString( id );
                    if ( version == null || version.length() == 0 ) {
                        r = null;
                    }
                } else {
                    r = null;
                }
            }
        } catch (NameNotFoundException e) {
            // The exception leaves r null, so callers fall back to local resources.
            Log.e(clientTag, "AZS not found.");
        }
        return r;
	}
	
	private static String getLocalizedString( Resources local, 
	        Resources azs, String s, int localText ) {
	    String ret = null;
	    // With null azs, getStringResourceId returns 0, so the AZS lookup below is skipped.
	    if ( azs == null ) {
	        Log.w(clientTag, "AZS Resources not found, use local Recources");
	        if ( local == null ) {
	            Log.e(clientTag, "local Recources not found.");
	            return ret;
	        }
	    }
	    // An AZS string found by name takes precedence over the local id.
	    if ( s != null ) {
	        int id = getStringResourceId( azs, s );
	        if ( id > 0 ) {
	            ret = azs.getString( id );
	            if ( ret != null ) {
	                return ret;
	            }
	        }
	    }
	    // Use the string from local resources
	    ret = local.getString( localText );
	    if ( ret == null ) {
	        // Placeholder so callers never get null once local resources exist.
	        ret = new String("NONE");
	    }
	    return ret;
	}
	
	private static PackageInfo getPackageInfoOrNull(PackageManager pkm, String appName) {
	    PackageInfo ret = null;
	    // Null on a null PackageManager or an uninstalled package; callers must check.
	    if ( pkm != null ) {
	        try {
                ret = pkm.getPackageInfo(appName, 0);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
	    }
	    return ret;
	}
	
    /**
     * Create an intent to open the given package from Android Market.
     * 
     * @param packageName The package name for the Android Market to open.
     * 
     * @return The market intent.
     */
    public static Intent createMarketIntentForPackage(String packageName) {
        // Same as createMarketIntent, for any package name.
        Intent i = new Intent();
        i.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse("market://details?id=" + packageName);
        i.setData(uri);
        return i;
    }
}
