/*
 * Builds the POST that lists attachable areas at the signed-in user's service area, and turns a
 * 2xx reply into an AttachableAreaResult.
 */
package com.teltario.service.cloudstorage.api2;

import com.teltario.service.cloudstorage.client.CloudClient;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Lists the areas (devices) the signed-in user may attach to, at the user's service area.
 */
public class ListAttachableAreaRequest extends PostRequest {

    public ListAttachableAreaRequest(CloudClient client) {
        super(client, client.getAuthInfo().getServiceArea() + "/aae/listattachablearea", buildRequestBody(client));
    }

    /**
     * SneakyThrows lets the checked encoding exception of StringEntity pass without a throws
     * clause; the helper is called inside the super(...) argument list, where no try block fits.
     */
    @SneakyThrows
    private static StringEntity buildRequestBody(CloudClient client) {
        // The client's account id, key and region fill cusid, deviceid and deviceticket, in that
        // order.
        return new StringEntity(String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><listattachablearea>\n"
                + "  <cusid>%s</cusid>\n  <deviceid>%s</deviceid>\n  <deviceticket>%s</deviceticket>\n"
                + "</listattachablearea>\n", client.getAccountId(), client.getAccountKey(), client.getAccountRegion()), "UTF-8");
    }

    @SneakyThrows
    @Override
    protected Object parseResponse(HttpResponse response) {
        String body = EntityUtils.toString(response.getEntity());
        // Integer division by 100 accepts every code from 200 to 299. Any other code throws the
        // body text as IOException, which execute2 turns into HcOperationException 206.
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            throw new IOException(body);
        }
        return AttachableAreaResult.parse(body);
    }
}
