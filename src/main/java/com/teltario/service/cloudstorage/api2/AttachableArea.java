package com.teltario.service.cloudstorage.api2;

import org.w3c.dom.Element;

/**
 * One area the user may attach to: a device of an owner, with the owner's service area (the
 * domain of its profile and wake-up calls) and the access code that obtains a device token.
 */
public class AttachableArea {
    private String userId;
    private String ownerId;
    private String guid;
    private String hostName;
    private String serverUrl;
    private String remoteAddress;

    static AttachableArea parse(Element area) {
        AttachableArea a = new AttachableArea();
        a.userId = text(area, "ownerid");
        a.ownerId = text(area, "servicearea");
        a.guid = text(area, "guid");
        a.hostName = text(area, "deviceid");
        a.serverUrl = text(area, "accesscode");
        a.remoteAddress = text(area, "deviceip");
        return a;
    }

    private static String text(Element e, String name) {
        return e.getElementsByTagName(name).getLength() == 0 ? null
                : e.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    public String getUserId() {
        return userId;
    }

    /** The owner's service area; profiles are asked there. */
    public String getOwnerId() {
        return ownerId;
    }

    public String getLocalAddress() {
        return ownerId;
    }

    public String getGuid() {
        return guid;
    }

    /** The device id. */
    public String getHostName() {
        return hostName;
    }

    /** The access code that obtains the device's token. */
    public String getServerUrl() {
        return serverUrl;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
