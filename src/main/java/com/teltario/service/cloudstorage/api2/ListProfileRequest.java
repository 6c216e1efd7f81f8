/*
 * Builds the POST that lists a device's profiles at a given service-area domain, always over
 * https, and turns a 2xx reply into a ListProfileResult.
 */
package com.teltario.service.cloudstorage.api2;

import com.teltario.service.cloudstorage.client.CloudClient;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Asks a service area for the profiles (name, status, ...) of a device; an empty service filter
 * asks for all of the device's services.
 */
public class ListProfileRequest extends PostRequest {

    public ListProfileRequest(CloudClient client, String domain, String service, String deviceId) {
        super(client, "https://" + domain + "/aae/listprofile", buildRequestBody(client, service, deviceId));
    }

    @SneakyThrows
    private static StringEntity buildRequestBody(CloudClient client, String service, String deviceId) {
        // After the caller's own id, key and region, the target deviceId fills todeviceid and the
        // service filter fills deviceservice. A null service is formatted as the text "null", not
        // left empty.
        return new StringEntity(String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><listprofile>\n"
                + "  <cusid>%s</cusid>\n  <deviceid>%s</deviceid>\n  <deviceticket>%s</deviceticket>\n"
                + "  <todeviceid>%s</todeviceid>\n  <deviceservice>%s</deviceservice>\n</listprofile>\n",
                client.getAccountId(), client.getAccountKey(), client.getAccountRegion(), deviceId, service), "UTF-8");
    }

    @SneakyThrows
    @Override
    protected Object parseResponse(HttpResponse response) {
        String body = EntityUtils.toString(response.getEntity());
        // A non-2xx reply throws its body as IOException, which execute2 reports as
        // HcOperationException 206.
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            throw new IOException(body);
        }
        return ListProfileResult.parse(body);
    }
}
