package com.teltario.service.cloudstorage.api2;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcOperationException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One HTTP call of the home cloud: the subclass builds the request and reads the reply. A failed
 * connection is thrown as HcOperationException 206 (network unavailable).
 */
public abstract class BaseRequest {
    private final HttpClient httpClient;
    private final CloudClient client;
    private final String url;

    protected BaseRequest(CloudClient client, String url) {
        this(null, client, url);
    }

    /** With an HttpClient of the caller's own, used instead of the user's shared one. */
    protected BaseRequest(HttpClient httpClient, CloudClient client, String url) {
        this.httpClient = httpClient;
        this.client = client;
        this.url = url;
    }

    /**
     * The setting homecloud.server (a system property, e.g. http://127.0.0.1:8080) takes the
     * place of the scheme and host of every home cloud call.
     */
    public String getUrl() {
        String server = System.getProperty("homecloud.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]*", server);
    }

    protected CloudClient getClient() {
        return client;
    }

    protected abstract HttpUriRequest createRequest();

    protected abstract Object parseResponse(HttpResponse response);

    public Object execute() throws HcOperationException {
        return execute2(false);
    }

    public Object executeSimple() throws HcOperationException {
        return execute2(false);
    }

    /**
     * A light-weight call runs on a client of its own, so it doesn't wait for the shared pool.
     */
    public Object execute2(boolean lightWeight) throws HcOperationException {
        HttpClient http = httpClient != null ? httpClient
                : lightWeight ? client.createHttpClient() : client.getHttpClient();
        try {
            return parseResponse(http.execute(createRequest()));
        } catch (IOException e) {
            throw new HcOperationException(206, e.toString(), e);
        }
    }
}
