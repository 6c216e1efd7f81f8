package com.teltario.service.cloudstorage.api2;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcOperationException;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class GetEntryInfoRequest extends SignedPostRequest {

    public GetEntryInfoRequest(CloudClient cloudClient, String userDomain, String token, String isfolder, String entryId) {
        super(cloudClient, createUrl(userDomain),buildRequestBody(token,isfolder,entryId));
    }


    private static String createUrl(String userDomain) {
        return "https://"+userDomain+"/fsentry/getentryinfo/";
    }

    @SneakyThrows
    private static HttpEntity buildRequestBody(String token, String isfolder, String entryId) {
        try {
            String body =
                    String.format(
                            "<?xml version=\"1.0\" encoding=\"utf-8\" ?><getentryinfo>\n"+
                                    "  <token>%s</token>\n"+
                                    "  <isfolder>%s</isfolder>\n"+
                                    "  <entryid>%s</entryid></getentryinfo>\n",
                            token, isfolder, entryId);

            return new StringEntity(body, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            // An unavailable UTF-8 charset is turned into HcOperationException code 6002.
            throw new HcOperationException(6002, "function is unsupported on the device.");
        }
    }

    @Override
    public Object parseResponse(HttpResponse response) {
        return rawResponse(response);
    }

    public HttpResponse rawResponse(HttpResponse response) {
        return response;
    }
}
