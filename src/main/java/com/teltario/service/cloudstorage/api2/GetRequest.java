package com.teltario.service.cloudstorage.api2;

import com.teltario.service.cloudstorage.client.CloudClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Plain GET whose response is returned unread. The caller consumes the entity.
 */
public class GetRequest extends BaseRequest {

    public GetRequest(CloudClient cloudClient, String url) {
        super(cloudClient,url);
    }

    @Override
    protected HttpUriRequest createRequest() {
        return new HttpGet(getUrl());
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        return rawResponse(response);
    }

    public HttpResponse rawResponse(HttpResponse response) {
        return response;
    }
}
