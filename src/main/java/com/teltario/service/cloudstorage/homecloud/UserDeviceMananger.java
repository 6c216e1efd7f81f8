/*
 * Builds and caches the home-cloud devices visible to one user context. A rebuild lists the
 * attachable areas, groups them by device manager host, asks each host for the profiles of each
 * distinct area guid, and pairs every area with the first profile that HcDevice.createInstance
 * accepts. getHcDeviceList serves the cached copy until it is empty or three minutes old. The
 * cache list and its timestamp are guarded by mCachLocker, while refreshLocal also locks the
 * instance so that rebuilds never overlap. exit raises a flag that makes pending remote steps
 * throw code 208, and every remote step reports its result code and elapsed time through
 * SendLogHelper.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.AttachableArea;
import com.teltario.service.cloudstorage.homecloud.request.DeviceNode;
import com.teltario.service.cloudstorage.homecloud.request.ListAttableArea;
import com.teltario.service.cloudstorage.homecloud.request.ListAttableAreaResult;
import com.teltario.service.cloudstorage.homecloud.request.ListProfile;
import com.teltario.service.cloudstorage.homecloud.request.ListProfileResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserDeviceMananger implements IDeviceManager {
	private final static boolean DBG = HcConstants.DBG;
	private UserContext mUserContext;
	/**
	 * Only getHcDeviceList stamps this, just before it rebuilds, so rebuilds started through
	 * refresh or getHcDevice leave the three-minute window unchanged.
	 */
	private volatile long mLastGetDeviceListTime;
	private final ArrayList<HcDevice> mCachedDeviceList ; // content.
	/**
	 * Guards both mCachedDeviceList and mCachedTime; refreshDeviceState and refreshLocal write
	 * them only while holding it.
	 */
	private Object mCachLocker; // locker for mCachedDeviceList

	/**
	 * Long.MIN_VALUE marks a cache that has never been built, and containCache tests for it.
	 */
	private volatile Long mCachedTime;

	/**
	 * Once set by exit it is never cleared here, so every later rebuild or state refresh fails
	 * with code 208 after its first remote call.
	 */
	private volatile boolean mIsExited;

	public UserDeviceMananger(UserContext context) {
		super();
		this.mUserContext = context;
		this.mCachedDeviceList = new ArrayList<HcDevice>();
		this.mCachLocker = new Object();
		this.mCachedTime = Long.MIN_VALUE;
		this.mIsExited = false;
	}

	// return the cache, return array with zero length if it is empty
	public HcDevice[] getCachedDevices() {

		synchronized (mCachLocker) {
			// Copies the references into a new array so callers can iterate without the lock, but
			// the HcDevice objects are shared with the cache, and refreshDeviceState changes their
			// status in place.
			HcDevice[] cargoes = new HcDevice[mCachedDeviceList.size()];
			mCachedDeviceList.toArray(cargoes);
			return cargoes;
		}

	}

	@Override
	public void getHcDeviceList(ArrayList<HcDevice> outList)
			throws HcOperationException {
		android.util.Log.d("UserDeviceMananger", "getHcDeviceList");
		// if outList is null
		if (outList == null) {
			throw new HcOperationException(
					6007,
					"outList is null");

		}

		// An empty cache forces a rebuild however recent the last one was: on the first call,
		// after exit, or when the last rebuild produced no devices.
		if (mCachedDeviceList == null || mCachedDeviceList.size() == 0) {
			android.util.Log
					.d("UserDeviceMananger",
							"getHcDeviceList mCachedDeviceList == null || mCachedDeviceList.size() == 0");

			// The stamp is taken before the remote calls, so a failed rebuild still restarts the
			// window, and for three minutes afterwards the older cache is served if it holds
			// anything.
			mLastGetDeviceListTime = System.currentTimeMillis();

			refresh(outList);

			return;

		}

		long refreshTime = System.currentTimeMillis() - mLastGetDeviceListTime;

		android.util.Log.d("UserDeviceMananger", "ganxin refreshTime:"
				+ refreshTime);

		// The limit is 180000 ms. With the last stamp at 0, a call at 170000 copies the cache and
		// a call at 181000 rebuilds it.
		if (refreshTime > 3 * 60 * 1000) {

			mLastGetDeviceListTime = System.currentTimeMillis();

			refresh(outList);

		} else {
			// Copying under the lock gives outList one consistent snapshot even if a rebuild is
			// replacing the cache at the same moment.
			synchronized (mCachLocker) {
				outList.clear();
				outList.addAll(mCachedDeviceList);
			}
		}

	}

	/**
	 * Always rebuilds, ignoring cache age; outList ends up holding exactly the devices written to
	 * the cache.
	 */
	public void refresh(ArrayList<HcDevice> outList)
			throws HcOperationException, NullPointerException {
		if (outList == null) {
			throw new HcOperationException(
					6007,
					"outList is null");

		}

		refreshLocal(outList);
	}

	@Override
	public void exit() {
		// The flag is raised before the cache is cleared, so a rebuild that is still waiting on a
		// remote call stops at its next check instead of caching its result.
		mIsExited = true;
		synchronized (mCachLocker) {
			mCachedDeviceList.clear();
		}
	}

	/** refresh the local cache */
	private synchronized void refreshLocal(ArrayList<HcDevice> outList)
			throws HcOperationException {

		// synchronize 之後要先做 outList.clear 嗎 ?
		// 這樣才可以確保取得的 device 與最後回傳的 device 吻合。 (??)
		outList.clear();

		if (DBG)
			android.util.Log.d("UserDeviceMananger", "---- refreshLocal start -----");

		// / M : check if we have valid user context.
		// / M : Here we just check if usre-id and password provided. Will check
		// password correctness when getting password
		String userId = mUserContext.getUserId();
		String passwd = mUserContext.getPassword();

		// The call is refused only when both values are null; if just one is missing, the remote
		// call still runs and the server decides.
		if (userId == null && passwd == null) {
			throw new HcOperationException(
					2,
					"userId == null && passwd == null");
		}

		long startListAttableArea = System.currentTimeMillis();
		// get the area
		ListAttableAreaResult listAttableAreaResult = new ListAttableArea(
				mUserContext).execute();

		// M : for log sending
		long usedForListAttableArea = System.currentTimeMillis()
				- startListAttableArea;
		// The timestamp string is formatted once, before the result is checked, and both log
		// entries of the failure path reuse it.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());

		// A failure writes two log entries, the area-listing code and a loginfinish entry with
		// code 2. Server code 2 becomes exception code 2 (authentication), and any other code
		// becomes 999.
		if (!listAttableAreaResult.isResultSuccess()) {

			// M : call SendLogHelper for listattachablearea fail
			SendLogHelper.getSendLogHelperInstance().sendLog(
					"listattachablearea", "",
					listAttableAreaResult.getResultCode(), "", date,
					usedForListAttableArea, "", "");

			SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", "",
					2, "", date,
					usedForListAttableArea, "", "");

			if (listAttableAreaResult.getResultCode() == 2) {
				throw new HcOperationException(
						2,
						"AUTHENTICATION_FAIL in ListAttableArea");
			} else {
				throw new HcOperationException(
						999,
						"GENERAL_ERR in ListAttableArea");
			}

		} else {
			// M : call SendLogHelper for listattachablearea success
			SendLogHelper.getSendLogHelperInstance().sendLog(
					"listattachablearea", "",
					listAttableAreaResult.getResultCode(), "", date,
					usedForListAttableArea, "", "");
		}

		// Check whether this task is exited [Temp]
		if (mIsExited) {
			// This check sits after the slow remote call, so an exit during the call still
			// prevents the cache from being rebuilt.
			throw new HcOperationException(
					208,
					"mIsExited is true");
		}

		// get the attachable areas of the successful result
		AttachableArea[] attachableAreas = listAttableAreaResult
				.getAttachableAreas();
		// Groups areas by host. For example, A1 on h1, A2 on h2 and A3 on h1 give {h1: [A1, A3],
		// h2: [A2]}. HashMap iteration order is unspecified, so the order of hosts in the output
		// is too.
		HashMap<String, ArrayList<AttachableArea>> areas = new HashMap<String, ArrayList<AttachableArea>>();

		// classify all the remote device by Device Manager Host
		for (AttachableArea area : attachableAreas) {
			String key = area.getDeviceManagerHost();
			if (areas.containsKey(key)) {
				ArrayList<AttachableArea> AreaPerHost = areas.get(key);
				AreaPerHost.add(area);
			} else {
				ArrayList<AttachableArea> AreaPerHost = new ArrayList<AttachableArea>();
				AreaPerHost.add(area);
				areas.put(key, AreaPerHost);
			}
		}

		HashMap<String, ArrayList<DeviceNode>> profiles = new HashMap<String, ArrayList<DeviceNode>>();

		// for all devicemanager host(device), get their list and save
		// 去 list profile
		long startListProfile = System.currentTimeMillis();
		for (Map.Entry<String, ArrayList<AttachableArea>> entry : areas.entrySet()) {
			String key = entry.getKey(); // device manager host url
			ArrayList<AttachableArea> AreasPerHost = entry.getValue(); // the
																		// list
																		// of
																		// areas

			// collect the distinct area guids in the host
			ArrayList<String> deviceIds = new ArrayList<String>();
			// Areas sharing a guid on the same host lead to a single profile request for that
			// guid.
			for (AttachableArea uArea : AreasPerHost) {
				String deviceId = uArea.getAreaGuid();

				if (!deviceIds.contains(deviceId)) {
					deviceIds.add(deviceId);
				}
			}

			for (String deviceId : deviceIds) {
				// One request goes out per distinct guid per host, so two hosts with three guids
				// each make six calls, one after another, while the instance lock is held.
				ListProfileResult listProfileResult = new ListProfile(
						mUserContext, key, "", deviceId).execute();

				// Any failed profile request aborts the whole rebuild and leaves the old cache
				// untouched. The logged time runs from before the first profile request, so it is
				// cumulative. This service reports authentication failure as code 1 rather than 2,
				// and both map to exception code 2.
				if (!listProfileResult.isResultSuccess()) {

					// M : for log sending
					long usedForListProfile = System.currentTimeMillis()
							- startListProfile;
					String date1 = sDateFormat.format(new Date());

					// M :call SendLogHelper for lostprofile fail
					SendLogHelper
							.getSendLogHelperInstance()
							.sendLog(
									"listprofile",
									"",
									listProfileResult.getResultCode(),
									"",
									date1,
									usedForListProfile,
									"", "");

					SendLogHelper.getSendLogHelperInstance().sendLog(
							"loginfinish",
							"",
							5,
							"",
							date1,
							usedForListProfile,
							"",
							"");

					if (listProfileResult.getResultCode() == 1) {
						throw new HcOperationException(
								2,
								"AUTHENTICATION_FAIL in ListProfile");
					} else {
						throw new HcOperationException(
								999,
								"GENERAL_ERR in ListProfile");
					}

				}

				// Skip to save the result if this task is exited [Temp]
				if (mIsExited) {
					throw new HcOperationException(
							208,
							"mIsExited is true");
				}

				// Profiles from all guids on one host are concatenated into one list, so any area
				// on that host can be paired with a profile fetched for another guid.
				DeviceNode[] profilesArray = listProfileResult.getDeviceNodes();
				if (profiles.containsKey(key)) {
					ArrayList<DeviceNode> ProfilesPerHost = profiles.get(key);
					for (int i = 0; i < profilesArray.length; i++) {
						ProfilesPerHost.add(profilesArray[i]);
					}
				} else {
					ArrayList<DeviceNode> ProfilesPerHost = new ArrayList<DeviceNode>();
					for (int i = 0; i < profilesArray.length; i++) {
						ProfilesPerHost.add(profilesArray[i]);
					}
					profiles.put(key, ProfilesPerHost);
				}

			}
		}
		// at this point, we have get all the attachable areas and their
		// profiles. Then construct the home cloud devcie objects.
		long modifiedTime = System.currentTimeMillis(); // all the cached object
														// should
														// have the same
														// modified time when
														// generate.

		// update the cache
		synchronized (mCachLocker) {
			// Clearing and refilling under one lock hold means readers see either the whole old
			// list or the whole new one.
			mCachedDeviceList.clear();

			for (Map.Entry<String, ArrayList<AttachableArea>> entry : areas
					.entrySet()) {
				String key = entry.getKey(); // device manager url
				ArrayList<AttachableArea> AreaPerHost = entry.getValue(); // the
																			// list
																			// of
																			// areas
				ArrayList<DeviceNode> profilesPerHost = profiles.get(key); // the
																			// list
																			// of
																			// profiles
				if (DBG)
					android.util.Log.d("UserDeviceMananger", "");

				if (DBG)
					android.util.Log.d("UserDeviceMananger",
							"  attachableAreas size= " + AreaPerHost.size());

				if (DBG)
					android.util.Log.d("UserDeviceMananger",
							"  profiles        size= " + profilesPerHost.size());

				// Every host in areas had at least one successful profile request, so
				// profilesPerHost is non-null here, though it may be empty.
				for (AttachableArea area : AreaPerHost) {
					if (DBG)
						android.util.Log.d("UserDeviceMananger", " area guid ="
								+ area.getAreaGuid());

					// Profiles are tried in order and the first non-null device wins. For areas
					// [A1, A3] and profiles [P1, P2], if P1 yields null and P2 a device, A1 gets
					// P2, and A3 starts again from P1. An area with no match is left out, and one
					// profile can serve several areas.
					for (DeviceNode device : profilesPerHost) {

						HcDevice newHcDevice = HcDevice.createInstance(area,
								device, modifiedTime);
						if (newHcDevice != null) {
							// M : for log sending
							// Add log sending for listprofile success
							if (DBG)
								android.util.Log.d("UserDeviceMananger",
										" deviceId =" + device.getID());
							long usedForListProfile = System
									.currentTimeMillis() - startListProfile;
							String date2 = sDateFormat.format(new Date());

							// Each created device writes its own success log with code 0 and the
							// time elapsed since the profile phase began.
							SendLogHelper.getSendLogHelperInstance().sendLog(
									"listprofile", device.getID(),
									0, "", date2,
									usedForListProfile, "", "");
							// outList and the cache receive the same object, so later status
							// changes show through both.
							outList.add(newHcDevice);
							mCachedDeviceList.add(newHcDevice);
							break;
						}
					}
				}
			}
			// The timestamp is set even when no device was created, so containCache can report
			// true for an empty list.
			mCachedTime = modifiedTime;
		}

		if (DBG)
			android.util.Log.d("UserDeviceMananger", "---- refreshLocal end -----");

	}

	public boolean containCache() {

		return getCacheTime() != Long.MIN_VALUE;
	}

	public long getCacheTime() {
		synchronized (mCachLocker) {
			return mCachedTime;
		}
	}

	// this will cause refresh, not efficient..
	@Override
	public HcDevice getHcDevice(String deviceId, boolean useCache)
			throws HcOperationException {

		HcDevice selectedDevice = null;

		ArrayList<HcDevice> outList;

		// A cached lookup does no age check, so with useCache true it may return data older than
		// three minutes.
		if (containCache() && useCache) {
			HcDevice[] devicea = getCachedDevices();
			outList = new ArrayList<HcDevice>(devicea.length);
			for (int i = 0; i < devicea.length; i++) {
				outList.add(devicea[i]);
			}
		} else {
			outList = new ArrayList<HcDevice>();
			refresh(outList);
		}

		// Linear search by ID; returns null when no device matches or the list is empty.
		for (HcDevice hcDevice : outList) {
			if (hcDevice.getID().equals(deviceId)) {
				selectedDevice = hcDevice;
				break;
			}
		}

		return selectedDevice;
	}

	@Override
	public void refreshDeviceState(HcDevice device) throws HcOperationException {

		if (DBG)
			android.util.Log.d("UserDeviceMananger", "---- refreshDeviceState start -----");

		// / M : check if we have valid user context.
		// / M : Here we just check if usre-id and password provided. Will check
		// password correctness when getting password
		String userId = mUserContext.getUserId();
		String passwd = mUserContext.getPassword();

		// Same rule as in refreshLocal: the request is refused only when both values are null.
		if (userId == null && passwd == null) {
			throw new HcOperationException(
					2,
					"userId == null && passwd == null");
		}

		// get the profile
		long startListProfile = System.currentTimeMillis();
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		ListProfileResult listProfileResult = new ListProfile(mUserContext,
				device.getDeviceManagerHost(), "", device.getID()).execute();
		long usedForListProfile = System.currentTimeMillis()
				- startListProfile;

		if (!listProfileResult.isResultSuccess()) {

			// M : call SendLogHelper for lostprofile fail
			SendLogHelper
					.getSendLogHelperInstance()
					.sendLog("listprofile", "", listProfileResult.getResultCode(),
							"", date, usedForListProfile, "", "");

			SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", "",
					5, "", date, usedForListProfile, "",
					"");

			if (listProfileResult.getResultCode() == 1) {
				throw new HcOperationException(
						2,
						"AUTHENTICATION_FAIL in ListProfile");
			} else {
				throw new HcOperationException(
						999,
						"GENERAL_ERR in ListProfile");
			}

		}

		// Check whether this task is exited [Temp]
		if (mIsExited) {
			throw new HcOperationException(
					208,
					"mIsExited is true");
		}

		DeviceNode[] profilesArray = listProfileResult.getDeviceNodes();
		// If no returned node has the device's ID, the given device keeps its status, but cached
		// entries with that ID are set to -1.
		int newState = -1;
		for (DeviceNode devnode : profilesArray) {
			if (devnode.getID().equals(device.getID())) {
				if (DBG)
					android.util.Log.d("UserDeviceMananger", "device:" + device.getID()
							+ " new state=" + newState);
				// Add log sending for listprofile success
				SendLogHelper.getSendLogHelperInstance().sendLog("listprofile",
						device.getID(), listProfileResult.getResultCode(), "",
						date, usedForListProfile, "", "");

				newState = devnode.getStatus();
				device.setStatus(newState);
				break;
			}
		}

		long modifiedTime = System.currentTimeMillis();

		synchronized (mCachLocker) {
			// The loop does not break, so duplicate IDs in the cache are all updated, and an entry
			// may be the same object as device.
			for (HcDevice dev : mCachedDeviceList) {
				if (dev.getID().equals(device.getID())) {
					if (DBG)
						android.util.Log.d("UserDeviceMananger",
								"refresh cache, device:" + device.getID()
										+ " new state=" + newState);
					dev.setStatus(newState);
				}
			}

			// Marks the cache as modified even though only status values changed, and this also
			// makes containCache true if the cache was never built.
			mCachedTime = modifiedTime;
		}

		if (DBG)
			android.util.Log.d("UserDeviceMananger", "---- refreshDeviceState end -----");
	}

}
