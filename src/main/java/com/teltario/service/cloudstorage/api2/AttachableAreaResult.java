/*
 * Parses the XML reply of the attachable-area list into a StatusResult whose success flag is
 * status == 0. On success it also holds one AttachableArea for each area element.
 */
package com.teltario.service.cloudstorage.api2;

import com.teltario.service.cloudstorage.client.util.XmlResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reply of the attachable-area list: status 0 lists the areas.
 */
public class AttachableAreaResult extends StatusResult {
    private final ArrayList<AttachableArea> areas = new ArrayList<>();

    private AttachableAreaResult(int status, boolean success) {
        super(status, success);
    }

    public static AttachableAreaResult parse(String stringResponse) throws IOException {
        Document doc = XmlResponseHandler.INSTANCE.parse2(stringResponse);
        if (doc == null) {
            // A document that can't be parsed gives status 10 with no areas, instead of an
            // exception.
            return new AttachableAreaResult(10, false);
        }
        int status;
        try {
            status = Integer.parseInt(XmlResponseHandler.INSTANCE.getElementText(doc, "status"));
        } catch (Exception e) {
            // A missing or non-numeric status is raised as IOException. When this runs inside
            // BaseRequest.execute2, that catch reports it as HcOperationException 206.
            throw new IOException(e.getLocalizedMessage());
        }
        AttachableAreaResult result = new AttachableAreaResult(status, status == 0);
        if (status == 0) {
            NodeList list = XmlResponseHandler.INSTANCE.findElements(doc, "area");
            for (int i = 0; i < list.getLength(); i++) {
                // Areas are collected only here, so a non-zero status leaves the list empty even
                // if area elements are present.
                result.areas.add(AttachableArea.parse((Element) list.item(i)));
            }
        }
        return result;
    }

    public AttachableArea[] getAreas() {
        // Each call returns a new array, which is empty when the status was not 0.
        return areas.toArray(new AttachableArea[0]);
    }
}
