package com.teltario.service.cloudstorage.api2;

import android.text.TextUtils;

import com.teltario.service.cloudstorage.client.CloudClient;

import org.apache.http.HttpEntity;

/**
 * POST to the device's gateway and relays; the device token travels in the body (or, for the
 * search, in the path).
 */
public abstract class SignedPostRequest extends PostRequest {

    protected SignedPostRequest(CloudClient client, String url, HttpEntity body) {
        super(client, url, body);
    }

    /** The value with XML's markup characters escaped, for a request body; null stays null. */
    protected static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
