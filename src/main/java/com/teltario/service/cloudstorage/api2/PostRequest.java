/*
 * Supplies BaseRequest.createRequest as a POST with a fixed XML content type and the body entity
 * given at construction. Subclasses then only build the body and read the reply.
 */
package com.teltario.service.cloudstorage.api2;

import com.teltario.service.cloudstorage.client.CloudClient;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * POST of an XML body.
 */
public abstract class PostRequest extends BaseRequest {
    private final HttpEntity body;

    protected PostRequest(CloudClient client, String url, HttpEntity body) {
        super(client, url);
        this.body = body;
    }

    @Override
    protected HttpUriRequest createRequest() {
        // Going through getUrl, not the stored url, lets the homecloud.server setting redirect the
        // call.
        HttpPost post = new HttpPost(getUrl());
        post.setHeader("Content-Type", "text/xml; charset=utf-8");
        post.setEntity(body);
        return post;
    }
}
