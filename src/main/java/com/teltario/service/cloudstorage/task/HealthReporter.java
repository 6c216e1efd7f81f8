/*
 * Builds one client health report as JSON from the constructor values plus static device and app
 * details, then POSTs it with session and authorization headers. The HttpClientManager passed in
 * supplies both the authorization header and the HTTP client, and the client's connection manager
 * is shut down at the end of each run. Any failure is caught and printed, so run never throws and
 * nothing is retried. The response is only inspected for its headers, which are logged.
 */
package com.teltario.service.cloudstorage.task;

import android.util.Log;

import app.net.model.ApiConstants;
import com.teltario.service.cloudstorage.client.HomeCloudManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class HealthReporter implements Runnable {
    final HttpClientManager session;
    private String account;
    private String userId;
    private int errorCode;
    private String model;
    private String token;
    private long elapsedTime;
    private String networkType;
    private String tuId;

    /**
     * Values are stored as given; null or empty strings are replaced with "" only when the report
     * is built in run.
     */
    public HealthReporter(HttpClientManager session, String account, String userId, int errorCode, String model, String token, long elapsedTime, String networkType, String tuId){
        this.session = session;
        this.account = account;
        this.userId = userId;
        this.errorCode = errorCode;
        this.model = model;
        this.token = token;
        this.elapsedTime = elapsedTime;
        this.networkType = networkType;
        this.tuId = tuId;
    }
    @Override
    public void run() {
        HttpClient httpClient = null;
        try {
            JSONObject jsonObj = new JSONObject();
            // Device model and OS version come from static fields on HttpClientManager, not from
            // this instance.
            jsonObj.putOpt("p", HttpClientManager.deviceModel);
            if (HomeCloudManager.appVersion != null && HomeCloudManager.appVersion.length() > 0){
                jsonObj.putOpt("v", HomeCloudManager.appVersion);
            } else {
                jsonObj.putOpt("v", "");
            }

            // Fixed value, independent of the constructor arguments.
            jsonObj.putOpt("c", 3000);

            if (account != null && account.length() > 0){
                jsonObj.putOpt("a", account);
            } else {
                jsonObj.putOpt("a", "");
            }

            if (userId != null && userId.length() > 0){
                jsonObj.putOpt("u", userId);
            } else {
                jsonObj.putOpt("u", "");
            }

            // errorCode and elapsedTime go in as numbers and are never blanked, unlike the string
            // fields.
            jsonObj.putOpt("e", errorCode);

            if (model != null && model.length() > 0){
                jsonObj.putOpt("m", model);
            } else {
                jsonObj.putOpt("m", "");
            }

            jsonObj.putOpt("osv", HttpClientManager.osVersion);

            if (token != null && token.length() > 0){
                jsonObj.putOpt("t", token);
            } else {
                jsonObj.putOpt("t", "");
            }

            jsonObj.putOpt("et", elapsedTime);

            if (networkType != null && networkType.length() > 0){
                jsonObj.putOpt("n", networkType);
            } else {
                jsonObj.putOpt("n", "");
            }

            if (tuId != null && tuId.length() > 0){
                jsonObj.putOpt("tu", tuId);
            } else {
                jsonObj.putOpt("tu", "");
            }

            String url = "https://clienthealth.example/gatherClientHealthState/";

            Log.d("SendLogHelper.java", "jsonObj.toString():" + jsonObj.toString());
            HttpPost httpPost = new HttpPost(url);
            // HttpPost extends HttpMessage
            httpPost.setHeader("sid", ApiConstants.SESSION_ID);
            // The session builds the Authorization value from the agent constant; the sid header
            // carries a shared session id constant.
            httpPost.setHeader("Authorization",
                    session.buildAuthHeader(ApiConstants.USER_AGENTOR));

            StringEntity jsonEntity = new StringEntity(jsonObj.toString(),
                    "UTF-8");
            jsonEntity.setContentType("application/json");

            httpPost.setEntity(jsonEntity);

            // Created only after the request is fully built, so a failure while building JSON
            // leaves httpClient null and the finally block skips the shutdown.
            httpClient = session.createHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Only the response headers are joined, as name:value pairs separated by ", ", for
            // logging; the status and body are not read.
            if (httpResponse != null) {
                Header[] allHeader = httpResponse.getAllHeaders();
                StringBuilder headerBuilder = new StringBuilder();
                for (int i = 0; i < allHeader.length; i++) {
                    String headerName = allHeader[i].getName();
                    String headerValue = allHeader[i].getValue();
                    headerBuilder.append(headerName).append(":")
                            .append(headerValue);
                    if (i < allHeader.length - 1) {
                        headerBuilder.append(", ");
                    }
                }
                Log.d("SendLogHelper.java", "response content:"
                        + headerBuilder.toString());
            } else {
                Log.e("SendLogHelper.java", "httpResponse == null");
            }
        } catch (Exception e) {
            // Swallowed so the runnable ends quietly; a failed report is simply dropped.
            e.printStackTrace();
        }  finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
}
