/*
 * Decides whether the installed system service and this client app can work together, and shows an
 * update or not-found dialog when they cannot. checkVersion first looks for a system software
 * feature, then for the service package and the client package, and finally splits the service's
 * versionCode into major and minor parts to pick a numeric state from 0 to 5. A caller passes that
 * state to popupVersionResult, which takes dialog text from the service's resources when they are
 * usable and from the client's own resources otherwise, and reports button clicks through
 * OnDialogEventListener. Separate helpers return which storage package is present and build store
 * intents for updating either app. All members are static and only isDialogHidden is mutable.
 */
package com.teltario.azs.version.checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class VersionChecker {

	private static final String TAG = "VersionChecker";	
	// Clients need to adjust the following definitions before make a release please.
	private static final int VERSION_CODE = 2100;
	/**
	 * Joins four integers with dots into the client version name; this and VERSION_CODE are only
	 * written to the log, never compared.
	 */
	private static final String VERSION_NAME = String.format("%d.%d.%d.%d", 2, 100, 0, 150113);

	private static final String PKG_AZS = "com.teltario.server.azs";
	private static final String PKG_CFS = "com.teltario.service.cloudstorage";
	/**
	 * System feature name that checkVersion and getCFSPackage search for among the device's
	 * available features.
	 */
	private static final String AZS_FEATURE = "asus.software.azs";
	
	/**
	 * Both callbacks get the state value that produced the dialog, so one listener can handle the
	 * not-found and both update cases.
	 */
	public interface OnDialogEventListener {
		public void onPositiveClick(int versionState);
		public void onNagativeClick(int versionState);
	}
	
	@Deprecated
	private static boolean isDialogHidden = false;
	
	/************************************************************************
	 * 	Client:  Check if the client is able to use Asus Z System service(AZS)
	 * 
	 *  context: Activity context
	 *  return:
	 *  (0) No context given, or AZS / client package not found.
	 *  (1) Version check pass.
	 *  (2) AZS minor version differs from the client's.
	 *  (3) Client is out of date.
	 *  (4) AZS service is out of date.
	 *  (5) AZS feature is not available on this device.
	 *  
	 * Note: If the return value is 0, please setup the cloud storage to make AZS exists.
	 ***********************************************************************/
	
	public static int checkVersion(Context context) {
		int result = 0;
		if (context == null) {
			return result;
		}
		// Until the feature is found, the answer is 5 (feature unavailable); once it is found, the
		// answer drops to 0 until both packages resolve.
		result = 5;
		PackageManager pm = context.getPackageManager();
		if (isAZSFeatureExist(context)) {
			result = 0;
			if (pm != null) {
				PackageInfo pInfo = getPackageInfoFromPkgName(pm, PKG_AZS);
				PackageInfo pInfoCurrent = getPackageInfoFromPkgName(pm, context.getPackageName());
				// Both the service package and the caller's own package must resolve before
				// versions are compared; otherwise the result stays 0.
				if (pInfo != null && pInfoCurrent != null) {
					result = isVersionMatch(pInfo);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null rather than throwing when the package is not installed, so callers only need a
	 * null check.
	 */
	private static PackageInfo getPackageInfoFromPkgName(PackageManager pm, String pkgName) {
		PackageInfo pInfo = null;
		try {
			if (pm != null) {
				pInfo = pm.getPackageInfo(pkgName, 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pInfo;
		
	}
	
	/**
	 * Compares only the service's versionCode against fixed references (major 2, minor 100). A
	 * null pInfo leaves major at 0, which gives 4.
	 */
	private static int isVersionMatch(PackageInfo pInfo) {
		int azsVersionCode = 0;
		int azsVersionCodeMajor = 0;
		int azsVersionCodeMinor = 0;
		int azsVersionCodeRef = -1;
		int azsVersionCodeMinorRef = -1;
		if (pInfo != null) {
			azsVersionCode = pInfo.versionCode;
			// TODO: VersionCode ex 1<->100, 2<->100, modify this if version format changed.
			azsVersionCodeMajor = azsVersionCode / 1000;	
			// Minor is the remainder after removing thousands, e.g. versionCode 2105 gives major 2
			// and minor 105.
			azsVersionCodeMinor = azsVersionCode - azsVersionCodeMajor * 1000;
			
			Log.d(TAG, "AZS package = " + pInfo.packageName + ", versionName = " + pInfo.versionName + 
					", versionCode = " + azsVersionCode + ", MajorCode = " + azsVersionCodeMajor + ", MinorCode = " + azsVersionCodeMinor);
			Log.d(TAG, "Client version code = " + VERSION_CODE);
			Log.d(TAG, "Client version name = " + VERSION_NAME);

		}
		// TODO: VersionCode ex 1<->100, 2<->100, modify this if version format changed.
		azsVersionCodeRef = 2;
		azsVersionCodeMinorRef = 100;
		
		int result = 0;		
		// Worked cases: 3005 gives 3 (client must update), 1100 gives 4 (service must update),
		// 2100 gives 1 (pass), 2105 gives 2 (minor differs).
		if (azsVersionCodeMajor > azsVersionCodeRef) {
			// client update needed
			result = 3;
		} else if (azsVersionCodeRef > azsVersionCodeMajor){
			// AZS update needed
			result = 4;
		} else if (azsVersionCodeRef == azsVersionCodeMajor){
			if (azsVersionCodeMinor == azsVersionCodeMinorRef){
				result = 1;
			} else {
				result = 2;
			}
		}
		return result;
		
	}
	
	 /*******************************************************************************************************
	 * Client: Show version check result to user
	 * context:	Activity context
	 * resultvalue:	Client should give version check result to here for popping up proper message
	 * onDialogEnentListener:	Implement callback, user will receive callback if dialog onPositiveClick or onNagativeClick returned
	 * return: 
	 * The passed-in result value, or 0 if context is null or not an Activity
	 ********************************************************************************************************/ 
	public static int popupVersionResult(final Context context, final int resultvalue, final OnDialogEventListener onDialogEnentListener) {
		// Dialog text is built from the state value; states 1, 2 and 5 leave title and msg null
		// and exit below without showing anything.
		int result = resultvalue;
		String msg = null;
		String title = null;
		String localSubString = null;
		if (context == null) {
			return 0;
		}
		// An Activity context is required because the dialog below needs a window.
		if (!(context instanceof Activity)) {
			Log.d(TAG, "Wrong context: Activity context is required.");
			return 0;
		}
		
		// Obtain strings form local resources and AZS
    	Resources localRes = context.getResources();
    	int labelRes = context.getApplicationInfo().labelRes;
		String clientAppName = localRes.getString(labelRes);
    	// Null when the service package is missing or its resources lack a non-empty vc_version
    	// string; getStringFromRes then uses local strings.
    	Resources azsRes = getAZSResources(context);
    	
    	switch (result) {
	    	case 0:
	    		title = getStringFromRes(localRes, azsRes, "alert_title", R.string.alert_title);
				msg = getStringFromRes(localRes, azsRes, "alert_msg_not_found", R.string.alert_msg_not_found);
	    		break;
	    	case 3:
	    		title = getStringFromRes(localRes, azsRes, "alert_title_update", R.string.alert_title_update);
				localSubString = getStringFromRes(localRes, azsRes, "alert_msg_client_update", R.string.alert_msg_client_update);
				// The localized pattern takes the client's app label as its format argument.
				msg = String.format(localSubString, clientAppName);
	    		break;
	    	case 4:
	    		title = getStringFromRes(localRes, azsRes, "alert_title_update", R.string.alert_title_update);
				localSubString = getStringFromRes(localRes, azsRes, "alert_msg_azs_update", R.string.alert_msg_azs_update);
				msg = String.format(localSubString, clientAppName);
	    		break;
	    	default:
	    		break;
    	}
    	
		// Only "not found", "client update" and "AZS update" results show a dialog
		if (resultvalue != 0 && 
				resultvalue != 3 && 
				resultvalue != 4) {
			// The strings are resolved before this check, but only states 0, 3 and 4 reach the
			// dialog.
			return result;
		}
		
		// Copied into a final local so the anonymous listener can capture it.
		final int finalResult = result;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if (onDialogEnentListener != null) {
						onDialogEnentListener.onPositiveClick(finalResult);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					if (onDialogEnentListener != null) {
						onDialogEnentListener.onNagativeClick(finalResult);
					}
					break;
				default:
					break;
				}
				
			}
		};
		
		View view = View.inflate(context, R.layout.azs_vc_dialog, null);
		if (view != null) {
			TextView tv = (TextView)view.findViewById(R.id.tv);
			if (tv != null) {
				tv.setText(msg);
			}
			// setCancelable(false) keeps back presses and outside taps from dismissing the dialog,
			// so it only closes through OK or Cancel, each of which calls back. If inflation
			// fails, no dialog is shown and the state is still returned.
			new AlertDialog.Builder(context).setTitle(title)
			.setView(view)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setCancelable(false)
        	.show();
		}
		
		return result;
	}


	/*******************************************************************************************************
	 * Client:  Call this function to check if cloud storage feature exist
	 * context:	Activity context or application context
	 * return: 
	 * (com.teltario.server.azs) AZS is available.
	 * (com.teltario.service.cloudstorage) Cloud storage is available.
	 * if neither above exist, return null.
	 * 
	 ********************************************************************************************************/ 
	public static String getCFSPackage(Context context) {
		String packageName = null;
		// The feature check wins over the service check, so PKG_AZS is returned whenever the
		// feature exists. A null context fails both checks and gives null.
		if (isAZSFeatureExist(context)) {
			packageName = PKG_AZS;
		} else if (isServiceExist(context, PKG_CFS)) {
			packageName = PKG_CFS;
		} else {
			packageName = null;
		}
		return packageName;
	}
	
	public static boolean isAZSFeatureExist(Context context) {
		boolean result = false;
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			// Scans every available system feature for an exact name match and stops at the first
			// hit; a null context returns false.
			FeatureInfo[] fInfo = pm.getSystemAvailableFeatures();
			if (fInfo != null && fInfo.length > 0) {
				for (FeatureInfo f : fInfo) {
					if (f != null && f.name != null) {
						if (AZS_FEATURE.equals(f.name)) {
							result = true;
							Log.d(TAG, "Got software feature = " + f.name);
							break;
						}
					}			
				}
			}
		}
		return result;
	}
	
	/**
	 * True only if the package declares this fixed service class and the package's enabled state
	 * is default or enabled. A missing package or component is caught and gives false.
	 */
	private static boolean isServiceExist(Context context, String pkgName) {
		boolean result = false;
		if (pkgName != null && context != null) {
			try
			{
				PackageManager pm = context.getPackageManager();
				ComponentName cmpName;
				cmpName = new ComponentName(pkgName, "com.teltario.server.snm.SocialNetworkManagerService");
        		ServiceInfo sInfo = null;
        		sInfo = pm.getServiceInfo(cmpName, PackageManager.GET_META_DATA);
        		if (sInfo != null) {
        			int state = pm.getApplicationEnabledSetting(pkgName);
        			if (isEnable(state)) {
        				result = true;
            		}
        		}		
			} catch (PackageManager.NameNotFoundException e) {
           		e.printStackTrace();
           	} catch (NullPointerException e) {
           		e.printStackTrace();
           	}		
		}
		return result;
	}
	
	/**
	 * Maps a PackageManager enabled state to a boolean: default and enabled count as usable, while
	 * every disabled variant and any unknown value count as not usable.
	 */
	private static boolean isEnable(int state) {
		boolean result = true;
		switch (state) {
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			result = true;
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
			result = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	public static Intent getClientUpdateIntent(String packageName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("market://details?id=" + packageName);
		intent.setData(uri);
		return intent;
	}
	
	public static Intent getAZSUpdateIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("market://details?id=" + PKG_AZS);
		intent.setData(uri);
		return intent;
	}

	/**
	 * Returns the service's resources only when they hold a non-empty vc_version string, so
	 * callers can treat a null result as "use local strings".
	 */
	private static Resources getAZSResources(Context context) {
		Resources azsRes = null;
		PackageManager pm = context.getPackageManager();
		try {
			azsRes = pm.getResourcesForApplication(PKG_AZS);
			if (azsRes != null) {
				String keyString = "vc_version";
				int keyId = getAZSStringId(azsRes, keyString);
				if (keyId > 0) {
					String keyString2 = azsRes.getString(keyId);
					if (keyString2 != null && keyString2.length() > 0) {
						return azsRes;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "AZS not found.");
		}
		return null;
	}
	
	/**
	 * Looks up key by name in the service's resources first (mResources) and falls back to the
	 * client's compiled resId in lResources; a null mResources goes straight to the local string.
	 */
	private static String getStringFromRes(Resources lResources, Resources mResources, String key, int resId) {
		if (mResources == null) {
			Log.w(TAG, "AZS Resources not found, use local Recources");
			if (lResources == null) {
				Log.e(TAG, "local Recources not found.");
				return null;
			}
		}
		
		if (key != null) {
			// getAZSStringId returns 0 for a null Resources or an unknown name, so the > 0 test
			// covers both.
			int mResId = getAZSStringId(mResources, key);
			if (mResId > 0) {
				String text = mResources.getString(mResId);
				if (text != null) {
					return text;
				}
			}
		}
		String text = lResources.getString(resId);
		if (text == null) {
		    text = new String("NONE");
		}
		return text;
	}
	
	/**
	 * Resolves a string resource by name within the service package's namespace; 0 means not
	 * found.
	 */
	private static int getAZSStringId(Resources res, String name) {
		int id = 0;
		if (res != null && name != null) {
			id = res.getIdentifier(name, "string", PKG_AZS);
		}
		return id;
	}

}
