package com.teltario.service.cloudstorage.api2;

import java.io.IOException;

import org.w3c.dom.Document;

import com.teltario.service.cloudstorage.client.util.XmlResponseHandler;

public class WakeupDeviceResult extends StatusResult {
    private String errorDesc;
    private String serverTime;

    private WakeupDeviceResult(int status, boolean success) {
        super(status, success);
    }

    public static WakeupDeviceResult parse(String stringResponse) throws IOException {
        WakeupDeviceResult result = null;
        Document doc = XmlResponseHandler.INSTANCE.parse2(stringResponse);

        if (doc != null) {
            int status;
            try {
                // A missing or non-numeric status becomes an IOException.
                status = Integer.parseInt(XmlResponseHandler.INSTANCE.getElementText(doc, "status"));
            } catch (Exception e) {
                throw new IOException(e.getLocalizedMessage());
            }

            if (status == 0) {
                result = new WakeupDeviceResult(status, true);
            } else {
                result = new WakeupDeviceResult(status, false);
            }


        } else {
            // null doc
            result = new WakeupDeviceResult(10, false);
        }

        // An unparseable body skips this and keeps status 10 with both texts null, while a parsed
        // reply fills them even for a non-zero status.
        if (result != null && doc != null) {
            result.errorDesc = XmlResponseHandler.INSTANCE.getElementText(doc, "errordesc");
            result.serverTime = XmlResponseHandler.INSTANCE.getElementText(doc, "time");
        }

        return result;
    }
}
