/*
 * Keeps the account's device list. refreshLocal fetches the attachable areas and groups them by
 * owner, then fetches profiles for each distinct guid. It pairs each area with the first profile
 * that HcDevice.create accepts, and fills both the caller's list and a cached copy. addAll serves
 * the cache for up to 180 seconds after a load and reloads otherwise; getDevice searches either
 * the cache or a fresh load; refreshDevice updates one device's status from a single profile
 * request. The cache is guarded by lock, and loads are serialised by the instance monitor. clear
 * sets an exit flag that makes loads abort with code 208.
 */
package com.teltario.service.cloudstorage.client;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.teltario.service.cloudstorage.api2.AttachableArea;
import com.teltario.service.cloudstorage.api2.AreaResponse;
import com.teltario.service.cloudstorage.api2.AttachableAreaResult;
import com.teltario.service.cloudstorage.api2.ListAttachableAreaRequest;
import com.teltario.service.cloudstorage.api2.ListProfileRequest;
import com.teltario.service.cloudstorage.api2.ListProfileResult;
import com.teltario.service.cloudstorage.task.HttpClientManager;

public class DeviceListManager implements FileCatalog {

    private static final boolean DEBUG = HcConstants.enabled;
    private CloudClient client;
    /**
     * Only read or changed while holding lock; callers get copies through getCachedDevices or
     * addAll.
     */
    private final ArrayList<HcDevice> cachedDevices;
    private Object lock;
    /**
     * The time of the last completed full load, or Long.MIN_VALUE before one; hasCache compares
     * against that sentinel.
     */
    private volatile Long lastRefreshed;
    /**
     * Set by clear and never set back to false here. After clear, each later load or refresh fails
     * with code 208 once its first request succeeds.
     */
    private volatile boolean mIsExited;
    /**
     * The start time of the last load begun by addAll. It is separate from lastRefreshed, which
     * the other methods set.
     */
    private volatile long lastRefreshTime;

    public DeviceListManager(CloudClient client) {
        this.client = client;
        this.cachedDevices = new ArrayList<HcDevice>();
        this.lock = new Object();
        this.lastRefreshed = Long.MIN_VALUE;
        this.mIsExited = false;
    }

    @Override
    public HcDevice getDevice(String deviceId, boolean localRefresh)
        throws HcOperationException {

        HcDevice responseDevice = null;

        ArrayList<HcDevice> outList = null;

        // With a completed cache and localRefresh true, the search runs over a snapshot. Otherwise
        // loadDevices goes to the network and replaces the cache. The first device whose id equals
        // deviceId is returned, or null if none matches.
        if (hasCache() && localRefresh) {
            HcDevice[] devices = getCachedDevices();
            
            outList = new ArrayList<HcDevice>(devices.length);
            
            for (int i = 0; i < devices.length; i++) {
                outList.add(devices[i]);
            }
        } else {
            outList = new ArrayList<HcDevice>();
            
            loadDevices(outList);
        }

        Iterator<HcDevice> i = outList.iterator();
        
        while (i.hasNext()) {
            HcDevice device = i.next();
            if (device.getDeviceId().equals(deviceId)) {
                responseDevice = device;
                break;
            }
        }

        return responseDevice;
    }

    @Override
    public void clear() {
        // The volatile flag is set before the lock is taken, so a load running in parallel sees it
        // at its next check without waiting on the cache lock.
        this.mIsExited = true;
        synchronized (lock) {
            cachedDevices.clear();
        }
    }

    @Override
    public void refreshDevice(HcDevice device) throws HcOperationException {
        if (DEBUG) Log.d("UserDeviceMananger", "---- refreshDeviceState start -----");
        ListProfileResult profileResult = null;
        // HH is the 24-hour field, so 14:05:00 and 02:05:00 format differently.
        SimpleDateFormat formatter = new SimpleDateFormat (
                "yyyy-MM-dd HH:mm:ss");
        String userId = client.getUserId();
        String passwd = client.getPassword();
        // Only the case where both are null is rejected. Code 2 matches the authentication failure
        // code used below.
        if (userId == null && passwd == null) {
            throw new HcOperationException(2,
                    "userId == null && passwd == null");
        }
        // duration covers only this one ListProfile request, and it is passed with each task
        // submitted below.
        long startTime = System.currentTimeMillis();
        String nameStatus = "listprofile";
        String curTime = formatter.format(new Date());
        ListProfileRequest request = new ListProfileRequest(client,
                device.getLocalAddress(), "", device.getDeviceId());

        profileResult = (ListProfileResult) request.executeSimple();
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        if (!profileResult.isSuccess()) {
            // A failed request is reported twice: once with its own status under listprofile and
            // once as loginfinish with the fixed code 5. Status 1 becomes code 2, and any other
            // failure becomes code 999.
            HttpClientManager.getInstance().submitTask("listprofile", "",
                    profileResult.getStatus(), "", curTime, duration, "", "");
            HttpClientManager.getInstance().submitTask("loginfinish", "",
                    5, "", curTime,
                    duration, "", "");
            if (profileResult.getStatus() == 1) {
                throw new HcOperationException(
                        2,
                        "AUTHENTICATION_FAIL in ListProfile");
            } else {
                throw new HcOperationException(
                        999,
                        "GENERAL_ERR in ListProfile");
            }
        }
        if (this.mIsExited) {
            throw new HcOperationException(208,
                    "mIsExited is true");
        }
        // Each profile's getMessage is compared with the device id, and the first match sets the
        // device's status.
        AreaResponse[] profiles = (profileResult).getDevices();
        int state = -1;
        int count = profiles.length;
        for (int i = 0; i < count; i++) {
            AreaResponse profile = profiles[i];
            if (profile.getMessage().equals(device.getDeviceId())) {
                if (DEBUG) Log.d("UserDeviceMananger",
                        "device:" + device.getDeviceId() + " new state=" + state);
                 HttpClientManager.getInstance().submitTask(nameStatus, device.getDeviceId(),
                 profileResult.getStatus(), "", curTime, duration, "", "");
                state = profile.getStatus();
                device.setStatus(state);
                break;
            }
        }

        long refreshTime = System.currentTimeMillis();

        // Every cached entry with a matching id receives the new state, including duplicates that
        // share the id.
        synchronized (lock) {
            for (HcDevice device1 : cachedDevices) {
                 if (device1.getDeviceId().equals(device.getDeviceId())) {
                     if (DEBUG) Log.d("UserDeviceMananger", "refresh cache, device:" + device.getDeviceId() + " new state=" + state);
                        device1.setStatus(state);
                 }
            }

            // Counts as a refresh for hasCache only once a full load has completed.
            if (this.lastRefreshed != Long.MIN_VALUE) {
                this.lastRefreshed = refreshTime;
            }
        }
        if (DEBUG) Log.d("UserDeviceMananger", "---- refreshDeviceState end -----");
    }

    /**
     * Reloads from the network when the cache is empty, or when more than 180000 ms (3 minutes)
     * have passed since the last load started here; otherwise it copies the cache into outList.
     * For example, 120000 ms since the last load gives a copy of the cache, while 200000 ms gives
     * a reload. The time is recorded before loading, so the window counts from the start of the
     * load.
     */
    @Override
    public void addAll(ArrayList<HcDevice> outList)
            throws HcOperationException {
        Log.d("UserDeviceMananger", "getHcDeviceList");
        if (outList == null) {
            throw new HcOperationException(6007,
                    "outList is null");
        }

        if (cachedDevices == null
                   || cachedDevices.size() == 0) {
            Log.d("UserDeviceMananger", "getHcDeviceList mCachedDeviceList == null || mCachedDeviceList.size()"
                                    + " == 0");
            lastRefreshTime = System.currentTimeMillis();
            loadDevices(outList);
        } else {
            long refreshTime = System.currentTimeMillis() - lastRefreshTime;
            Log.d("UserDeviceMananger", "jsmith "+"refreshTime:"+refreshTime);
            if (refreshTime > 180000) {
                lastRefreshTime = System.currentTimeMillis();
                loadDevices(outList);
            } else {
                synchronized (lock) {
                    outList.clear();
                    outList.addAll(cachedDevices);
                }
            }
        }

    }

    /**
     * Only checks outList before passing it on; refreshLocal clears it and refills it.
     */
    public void loadDevices(ArrayList<HcDevice> outList)
            throws HcOperationException {
        if (outList == null) {
            throw new HcOperationException(6007,
                    "outList is null");
        }

        refreshLocal(outList);
    }

    /**
     * Returns a new array on each call so callers can iterate without holding lock; the HcDevice
     * objects themselves are shared with the cache.
     */
    public HcDevice[] getCachedDevices() {
        synchronized (lock) {
            HcDevice[] devices = new HcDevice[cachedDevices.size()];
            cachedDevices.toArray(devices);
            return devices;
        }
    }

    /**
     * True once refreshLocal has completed. refreshDevice alone cannot make it true, because it
     * only moves lastRefreshed once that is already set.
     */
    public boolean hasCache() {
        return getLastRefreshTime() != Long.MIN_VALUE;
    }

    /**
     * Synchronized on the instance, not on lock, so two loads run one after the other while cache
     * readers are blocked only during the final rebuild. outList is cleared first, so after a
     * failure the caller holds an empty list. The cache is replaced only after every request
     * succeeds, so a failure leaves it as it was.
     */
    private synchronized void refreshLocal(ArrayList<HcDevice> outList)
            throws HcOperationException {
        outList.clear();
        if (DEBUG) Log.d("UserDeviceMananger", "---- refreshLocal start -----");

        String userId = client.getUserId();
        String passwd = client.getPassword();
        if (userId == null && passwd == null) {
            throw new HcOperationException(2,
                    "userId == null && passwd == null");
        }

        long startTime = System.currentTimeMillis();
        ListAttachableAreaRequest areaRequest = new ListAttachableAreaRequest(
                client);
        AttachableAreaResult result = (AttachableAreaResult) areaRequest.executeSimple();
        long durations = System.currentTimeMillis() - startTime;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curTime = formatter.format(new Date());

        // Uses the same reporting scheme as refreshDevice, but loginfinish gets code 2, and here
        // status 2 maps to an authentication failure.
        if (!result.isSuccess()) {
            HttpClientManager.getInstance().submitTask("listattachablearea", "",
                    result.getStatus(), "", curTime, durations, "", "");
            HttpClientManager.getInstance().submitTask("loginfinish", "",
                    2, "", curTime,
                    durations, "", "");
            if (result.getStatus() == 2) {
                throw new HcOperationException(
                        2,
                        "AUTHENTICATION_FAIL in ListAttableArea");
            } else {
                throw new HcOperationException(
                        999,
                        "GENERAL_ERR in ListAttableArea");
            }
        }
        // Success is reported as well, and this happens before the exit check.
        HttpClientManager.getInstance().submitTask("listattachablearea", "",
                result.getStatus(), "", curTime, durations, "", "");
        if (this.mIsExited) {
            throw new HcOperationException(208,
                    "mIsExited is true");
                }
        AttachableArea[] areas = result.getAreas();

        // group the areas by owner
        HashMap<String, ArrayList<AttachableArea>> areaMap = new HashMap<String, ArrayList<AttachableArea>>();
        // Areas are grouped by getOwnerId and keep the server's order within each owner. Because
        // HashMap iteration order is not fixed, the order of owners in the output is not fixed
        // either.
        for (AttachableArea area : areas) {
            String someone = area.getOwnerId();
            if (areaMap.containsKey(someone)) {
                ArrayList<AttachableArea> areasForSomeone = areaMap.get(someone);
                areasForSomeone.add(area);
            } else {
                ArrayList<AttachableArea> areasForSomeone = new ArrayList<AttachableArea>();
                areasForSomeone.add(area);
                areaMap.put(someone, areasForSomeone);
            }
        }

        HashMap<String, ArrayList<AreaResponse>> profileMap = new HashMap<String, ArrayList<AreaResponse>>();

        AreaResponse[] profiles = null;
        long startTime1 = System.currentTimeMillis();
        for (Map.Entry<String, ArrayList<AttachableArea>> entry : areaMap
                .entrySet()) {
            String someone = entry.getKey();

            ArrayList<AttachableArea> areasForSomeone = entry.getValue();

            // get guids for this user, eliminate the dup ones

            ArrayList<String> guids = new ArrayList<String>();
            // The guid list keeps first-seen order without duplicates. For example, guids a, b, a
            // become a, b, which means two profile requests.
            for (AttachableArea area : areasForSomeone) {
                String guid = area.getGuid();
                if (!guids.contains(guid)) {
                    guids.add(guid);
                }
            }

            for (String guid : guids) {
                // The owner id goes in the position where refreshDevice passes the device's local
                // address.
                ListProfileRequest request = new ListProfileRequest(client,
                        someone, "", guid);
                ListProfileResult listProfileResult = (ListProfileResult) request.executeSimple();

                if (!listProfileResult.isSuccess()) {
                    // durations and curTime are measured from startTime1, the start of all profile
                    // requests, not from this one request.
                    durations = System.currentTimeMillis() - startTime1;
                    curTime = formatter.format(new Date());
                    HttpClientManager.getInstance().submitTask("listprofile",
                            "", listProfileResult.getStatus(),
                            "", curTime, durations, "", "");
                    HttpClientManager.getInstance().submitTask("loginfinish",
                            "", 5, "",
                            curTime, durations, "", "");
                    if (listProfileResult.getStatus() == 1) {
                        throw new HcOperationException(
                                2,
                                "AUTHENTICATION_FAIL in ListProfile");
                    } else {
                        throw new HcOperationException(
                                999,
                                "GENERAL_ERR in ListProfile");
                    }
                }

                if (this.mIsExited) {
                    throw new HcOperationException(208,
                            "mIsExited is true");
                }
                profiles = listProfileResult.getDevices();

                // Profiles from every guid of one owner are appended to a single list. An area can
                // therefore pair with a profile fetched for another guid of the same owner, if
                // HcDevice.create accepts the pair.
                if (profileMap.containsKey(someone)) {
                    ArrayList<AreaResponse> profilesForSomeone = profileMap
                            .get(someone);
                    int length = profiles.length;

                    for (int i = 0; i < length; i++) {
                        AreaResponse profile = profiles[i];
                        profilesForSomeone.add(profile);
                    }
                } else {
                    ArrayList<AreaResponse> profilesForSomeone = new ArrayList<AreaResponse>();
                    int length = profiles.length;
                    for (int i = 0; i < length; i++) {
                        AreaResponse profile = profiles[i];
                        profilesForSomeone.add(profile);
                    }
                    profileMap.put(someone, profilesForSomeone);
                }

            }
        }

        long refreshTime = System.currentTimeMillis();

        synchronized (lock) {
            // The cache is rebuilt entirely under the lock, so getCachedDevices never sees a
            // half-built list.
            cachedDevices.clear();

            for (Map.Entry<String, ArrayList<AttachableArea>> entry : areaMap
                    .entrySet()) {
                String someone = entry.getKey();

                ArrayList<AttachableArea> areasForSomeone = entry.getValue();

                // Each owner in areaMap has an entry here, because it has at least one guid and
                // each successful request stores a list for that owner, even an empty one.
                ArrayList<AreaResponse> profilesForSomeone = profileMap
                        .get(someone);
                if (DEBUG) Log.d("UserDeviceMananger", "");
                if (DEBUG) Log.d("UserDeviceMananger", "  attachableAreas size= "
                        + areasForSomeone.size());
                if (DEBUG) Log.d("UserDeviceMananger", "  profiles        size= "
                        + profilesForSomeone.size());
                // one device per area: the first profile that forms a device with it

                for (AttachableArea area : areasForSomeone) {
                    if (DEBUG) Log.d("UserDeviceMananger", " area guid =" + area.getGuid());
                    for (AreaResponse profile : profilesForSomeone) {
                       // A null result means the pair forms no device. An area with no matching
                       // profile adds nothing, so the list can hold fewer devices than there are
                       // areas. Each device is stamped with refreshTime.
                       HcDevice device = HcDevice.create(area, profile,
                                refreshTime);
                        if (device != null) {
                            if (DEBUG) Log.d("UserDeviceMananger", " deviceId =" + profile.getMessage());
                            durations = System.currentTimeMillis() - startTime1;
                            curTime = formatter.format(new Date());
                            HttpClientManager.getInstance().submitTask("listprofile", profile.getMessage(), 0, "",
                                            curTime, durations, "", "");
                            outList.add(device);
                            cachedDevices.add(device);
                            break;
                        }
                    }
                }
            }
            // Marks a full load as completed, which enables hasCache and lets refreshDevice update
            // the stamp.
            this.lastRefreshed = refreshTime;
        }
        if (DEBUG) Log.d("UserDeviceMananger", "---- refreshLocal end -----");
    }

    public long getLastRefreshTime() {
        synchronized (lock) {
            return lastRefreshed;
        }
    }
}
