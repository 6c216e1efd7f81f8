package com.teltario.service.cloudstorage.api2;

import com.teltario.service.cloudstorage.client.CloudClient;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * POST to a device's web relay, carrying the session of the user's client as a cookie.
 */
public abstract class SignedPostRequest extends PostRequest {

    protected SignedPostRequest(CloudClient client, String url, HttpEntity body) {
        super(client, url, body);
    }

    @Override
    protected HttpUriRequest createRequest() {
        HttpUriRequest request = super.createRequest();
        request.setHeader("Cookie", "sid=" + getClient().getRequestId());
        return request;
    }
}
