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

public class ObtainTokenRequest extends SignedPostRequest {
    private static final boolean logEnabled = HcConstants.enabled;
    private String accessCode;
    private String apiHost;
    private String userId;

    public ObtainTokenRequest(CloudClient client, String userId, String apiHost, String userDomain, String accessCode) {
        super(client, createUrl(userDomain), buildRequestBody(userId,accessCode));
        this.userId=userId;
        this.apiHost=apiHost;
        this.accessCode=accessCode;
    }

    protected static String createUrl(String userDomain) {
        Log.d("ObtainToken", "createUrl host="+userDomain);
        return "https://" + userDomain + "/sg/member/obtaintoken/";

    }

    @SneakyThrows
    private static HttpEntity buildRequestBody(String userId, String accessCode) {
        try {
            String format = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><obtaintoken>\n" + "  <userid>%s</userid>\n"
                            + "  <accesscode>%s</accesscode>\n" + "  <isverbos>%s</isverbos>\n" + "</obtaintoken>\n";
            // Both user values go through escapeXml before formatting, and the isverbos flag is
            // always sent as 1.
            String body = String.format(format, new Object[]{escapeXml(userId), escapeXml(accessCode), "1"});
            // the access code is masked in the logged body
            Log.d("ObtainToken", "requestBody=" + String.format(format, new Object[]{userId, "***", "1"}));
            return new StringEntity(body, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            throw new HcOperationException(6002, "function is unsupported on the device.");
        }
    }

    protected Object parseResponse(HttpResponse response) {
        ObtainTokenResult result = parseTokenResult(response);
        return result;
    }

    @SneakyThrows
    protected ObtainTokenResult parseTokenResult(HttpResponse response) {
        HttpEntity respEntity = response.getEntity();
        StatusLine status = response.getStatusLine();
        // The body is read before the status check so that a failing reply's text becomes the
        // exception message.
        String stringResponse = EntityUtils.toString(respEntity);
        // Integer division keeps only the hundreds digit: 200 and 204 both give 2 and pass, while
        // 302/100 = 3 and 401/100 = 4 throw.
        boolean hasResponse = status.getStatusCode() / 100 == 2;

        if (!hasResponse) {
            if (logEnabled) Log.e("ObtainToken","getStatusCode() = "+status.getStatusCode());
            throw new IOException(stringResponse);
        }
        ObtainTokenResult result = ObtainTokenResult.parse(stringResponse);
        return result;
    }
}
