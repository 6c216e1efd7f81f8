/*
 * A mutable bean filled setter by setter while a profile list reply is read. Each string stays
 * null, and status stays 0, until its setter runs.
 */
package com.teltario.service.cloudstorage.api2;

/**
 * One device profile of a profile list reply (see ListProfileResult for which element fills
 * which member).
 */
public class AreaResponse {
    private String message;
    private int status;
    private String guid;
    private String areaId;
    private String ownerId;
    private String name;
    private String deviceHost;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    /** A status that is no number counts as 0 (offline). */
    public void setStatus(String status) {
        // Trimming first lets values with surrounding whitespace parse; for example, " 1\n" stores
        // 1.
        try {
            this.status = Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            // Text such as "abc" or "" stores 0 and replaces any earlier status.
            this.status = 0;
        }
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceHost() {
        return deviceHost;
    }

    public void setDeviceHost(String deviceHost) {
        this.deviceHost = deviceHost;
    }
}
