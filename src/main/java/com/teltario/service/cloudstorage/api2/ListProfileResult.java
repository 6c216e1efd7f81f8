package com.teltario.service.cloudstorage.api2;

import android.util.Log;

import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.util.XmlResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListProfileResult extends StatusResult {
    private static final boolean logEnabled = HcConstants.enabled;
    private ArrayList<AreaResponse> devices = new ArrayList<>();
    private String deviceTicketExpireTime;
    private String serverTime;

    private ListProfileResult(int status, boolean success) {
        super(status, success);
    }

    public static ListProfileResult parse(String stringResponse) throws IOException {
        int status;
        if (logEnabled) Log.d("ListProfileResult", "responseBody = " + stringResponse);
        Document doc = XmlResponseHandler.INSTANCE.parse2(stringResponse);
        ListProfileResult result;

        if (doc != null) {
            try {
                // A missing or non-numeric status element fails here and is rethrown as an
                // IOException carrying the parse error message.
                status = Integer.parseInt(XmlResponseHandler.INSTANCE.getElementText(doc, "status"));
            } catch (Exception e) {
                Log.e("ListProfileResult", e.toString());
                throw new IOException(e.getLocalizedMessage());
            }
            if (logEnabled) Log.d("ListProfileResult", "status = " + status);
            if (status == 0) {
                result = new ListProfileResult(status, true);
                result.parseDevices(doc);
            } else {
                result = new ListProfileResult(status, false);
            }
        } else {
            // null doc
            result = new ListProfileResult(10, false);
        }

        // Runs for any parsed document, so an error status still reports server time. An
        // unparseable body skips this and instead gets status 10 with success false, leaving both
        // strings unset and the device list empty.
        if (result != null && doc != null) {
            result.deviceTicketExpireTime = XmlResponseHandler.INSTANCE.getElementText(doc, "deviceticketexpiretime");
            result.serverTime = XmlResponseHandler.INSTANCE.getElementText(doc, "time");
        }
        return result;
    }

    private void parseDevices(Document doc) {
        devices.clear();
        NodeList profileElements = XmlResponseHandler.INSTANCE.findElements(doc, "profile");
        // Each profile element becomes one entry. Its direct children are matched by name,
        // ignoring case, and a child with no first child, such as an empty element, is skipped.
        for (int i = 0; i < profileElements.getLength(); i++) {
            Node node = profileElements.item(i);
            NodeList deviceElements = node.getChildNodes();
            AreaResponse device = new AreaResponse();
            for (int j = 0; j < deviceElements.getLength(); j++) {
                Node devNode = deviceElements.item(j);
                if (devNode.getFirstChild()!= null) {
                    String name = devNode.getNodeName();
                    String value = devNode.getTextContent();
                    if (logEnabled) Log.d("ListProfileResult", "name = " + name);
                    if (logEnabled) Log.d("ListProfileResult", "value = " + value);
                    // The element names map onto AreaResponse setters with different names:
                    // deviceid to message, devicestatus to status, devicename to guid,
                    // deviceservice to areaId, devicenat to ownerId, devicedesc to name and
                    // deviceip to deviceHost. Unknown names are ignored.
                    if (name.equalsIgnoreCase("deviceid")) {
                        device.setMessage(value);
                    } else if (name.equalsIgnoreCase("devicestatus")) {
                        device.setStatus(value);
                    } else if (name.equalsIgnoreCase("devicename")) {
                        device.setGuid(value);
                    } else if (name.equalsIgnoreCase("deviceservice")) {
                        device.setAreaId(value);
                    } else if (name.equalsIgnoreCase("devicenat")) {
                        device.setOwnerId(value);
                    } else if (name.equalsIgnoreCase("devicedesc")) {
                        device.setName(value);
                    } else if (name.equalsIgnoreCase("deviceip")) {
                        device.setDeviceHost(value);
                    }
                }
            }

            // A profile without a non-empty deviceid is dropped, so every kept entry has a
            // message.
            if (device .getMessage()!= null && device .getMessage().length() > 0) {
                devices.add(device );
            }
        }
    }

    public AreaResponse[] getDevices() {
        AreaResponse[] rv = new AreaResponse[devices.size()];
        devices.toArray(rv);
        return rv;
    }
}
