package com.teltario.service.cloudstorage.api2;

import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class WakeupDeviceRequest extends PostRequest {
    private static final boolean logEnabled = HcConstants.enabled;
    private String cusId;
    private String deviceId;
    private String deviceTicket;
    private String toDeviceId;

    public WakeupDeviceRequest(CloudClient client, String region, String toDeviceId) {
        // Short form that takes its identity from the client: the account id as cusId, the account
        // region as deviceTicket and the account key as deviceId. It puts the https scheme in
        // front of the region host.
        this(client, "https://" + region, client.getAccountId(), client.getAccountRegion(), client.getAccountKey(), toDeviceId);
    }

    public WakeupDeviceRequest(CloudClient client, String domain, String cusId, String deviceTicket, String deviceId, String toDeviceId) {
        // Here the domain must already carry its scheme, since only the path is appended.
        super(client, domain + "/aae/wakeupdevice", buildRequestBody(cusId, deviceTicket, deviceId, toDeviceId));
        this.cusId = cusId;
        this.deviceTicket = deviceTicket;
        this.deviceId = deviceId;
        this.toDeviceId = toDeviceId;
    }

    @SneakyThrows
    private static HttpEntity buildRequestBody(String cusid, String deviceTicket, String deviceId, String toDeviceId) {
        try {
            String format = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><wakeupdevice >\n"
                    + "  <cusid>%s</cusid>\n"
                    + "  <deviceid>%s</deviceid>\n"
                    + "  <deviceticket>%s</deviceticket>\n"
                    + "  <todeviceid>%s</todeviceid>\n"
                    + "</wakeupdevice >\n";
            // The array order differs from the parameter order because the XML puts deviceid
            // before deviceticket.
            String body = String.format(format, new Object[]{cusid, deviceId, deviceTicket, toDeviceId});
            // the device ticket is masked in the logged body
            Log.d("WakeupDevice", "requestBody=" + String.format(format, new Object[]{cusid, deviceId, "***", toDeviceId}));
            return new StringEntity(body, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            throw new HcOperationException(6002, "function is unsupported on the device.");
        }
    }

    protected Object parseResponse(HttpResponse response) {
        WakeupDeviceResult result = parseWakeupResult(response);
        return result;
    }

    @SneakyThrows
    protected WakeupDeviceResult parseWakeupResult(HttpResponse response) {
        HttpEntity respEntity = response.getEntity();
        StatusLine status = response.getStatusLine();
        // Read before the status check so an error reply's text becomes the exception message. The
        // next line logs the body whether or not logging is enabled.
        String stringResponse = EntityUtils.toString(respEntity);

        Log.d("WakeupDevice", "responseBody=" + stringResponse);
        boolean hasResponse = status.getStatusCode() / 100 == 2;

        if (!hasResponse) {
            if (logEnabled) Log.e("WakeupDevice", "getStatusCode() = " + status.getStatusCode());
            throw new IOException(stringResponse);
        }
        WakeupDeviceResult result = WakeupDeviceResult.parse(stringResponse);
        return result;
    }
}
