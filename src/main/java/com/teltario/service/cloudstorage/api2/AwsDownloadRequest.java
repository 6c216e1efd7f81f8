/*
 * Sends a GET to the request URL with an open-ended byte Range header that starts at the given
 * offset. It also keeps the HTTP status code of the response it is handed, so callers can read it
 * after the request has run.
 */
package com.teltario.service.cloudstorage.api2;

import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConstants;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class AwsDownloadRequest extends BaseRequest {
    private static final boolean logEnabled = HcConstants.enabled;
    private long rangeStart;
    /**
     * Stays 0 until parseResponse records a response.
     */
    private int statusCode=0;
    public AwsDownloadRequest(CloudClient cloudClient, HttpClient client, String url, long startRange) {
        super(client,cloudClient, url);
        this.rangeStart=startRange;
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        return recordStatusCode(response);
    }

    @Override
    protected HttpUriRequest createRequest() {
        HttpUriRequest httpGet = new HttpGet(getUrl());
        if (logEnabled) Log.d("getAwsDownload.java", "Range bytes="+rangeStart+"-");
        // The range has no end, so the server is asked for everything from rangeStart onward; for
        // rangeStart 1024 the header is "bytes=1024-".
        httpGet.setHeader("Range", "bytes="+rangeStart+"-");
        return httpGet;
    }

    public int getStatusCode(){
        return statusCode;
    }

    public HttpResponse recordStatusCode(HttpResponse response){
        statusCode=response.getStatusLine().getStatusCode();
        return response;
    }

}
