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

public class UpdateProfileRequest extends PostRequest {
    private static final boolean logEnabled = HcConstants.enabled;

    public UpdateProfileRequest(CloudClient client, String domain, String nattype) {
        super(client, "https://" + domain + "/aae/updateprofile", buildRequestBody(client, nattype));
    }

    @SneakyThrows
    private static HttpEntity buildRequestBody(CloudClient client, String nattype) {
        try {
            // The account id fills cusid, the account key fills deviceid and the account region
            // fills deviceticket. nattype is placed inside a one-key JSON object within the
            // devicenat element.
            String body = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><updateprofile>\n"
                    + "  <cusid>%s</cusid>\n"
                    + "  <deviceid>%s</deviceid>\n"
                    + "  <deviceticket>%s</deviceticket>\n"
                    + "    <profile> \n"
                    + "        <devicenat>{ \"nattype\" : \"%s\"}</devicenat> \n"
                    + "        <devicestatus>2</devicestatus> \n"
                    + "    </profile> \n" + "</updateprofile>\n", new Object[]{client.getAccountId(), client.getAccountKey(), client.getAccountRegion(), nattype});

            // The full body, including the account values, is logged only when HcConstants.enabled
            // is set.
            if (logEnabled) Log.d("UpdateProfile", "requestBody=" + body);
            return new StringEntity(body, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            throw new HcOperationException(6002, "function is unsupported on the device.");
        }
    }

    @Override
    protected Object parseResponse(HttpResponse response) {
        return readResponseBody(response);
    }

    @SneakyThrows
    protected String readResponseBody(HttpResponse response) {
        HttpEntity respEntity = response.getEntity();
        StatusLine status = response.getStatusLine();
        String stringResponse = EntityUtils.toString(respEntity);

        if (logEnabled) Log.d("UpdateProfile", "responseBody=" + stringResponse);
        // Statuses 200 to 299 pass because only the hundreds digit is compared; for example
        // 500/100 = 5 leads to the IOException below.
        boolean hasResponse = status.getStatusCode() / 100 == 2;

        if (!hasResponse) {
            if (logEnabled) Log.e("UpdateProfile", "getStatusCode() = " + status.getStatusCode());
            throw new IOException(stringResponse);
        }
        return stringResponse;
    }
}
