package com.teltario.service.cloudstorage.api2;

import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFileRequest extends SignedPostRequest {
    private static final boolean logEnabled = HcConstants.enabled;
    public SearchFileRequest(CloudClient cloudClient, String regionDomain, String regionId, String accountId, String sqlStr, String offset, String ancestorid) {
        super(cloudClient, createUrl(regionDomain,regionId),buildRequestBody(accountId,sqlStr,offset,ancestorid));

    }
    private static String createUrl(String regionDomain, String regionid) {
        return "https://"+regionDomain+"/fulltext/sqlquery/"+ regionid;

    }

    @SneakyThrows
    private static HttpEntity buildRequestBody(String accountId, String sqlStr, String offset, String ancestorid) {
        try {
            String keyword = "";
            String ext = "";
            try {
                // If sqlStr is not valid JSON, the exception is printed and the query goes out
                // with empty keyword and ext. A key that is present but holds a non-string value
                // makes the cast throw ClassCastException, which is not caught here.
                JSONObject Jobject = new JSONObject(sqlStr);
                if (Jobject.has("keyword"))
                    keyword = (String) Jobject.get("keyword");
                if (Jobject.has("ext"))
                    ext = (String) Jobject.get("ext");
            }catch(JSONException e){
                e.printStackTrace();
            }
            if (logEnabled) Log.d("getAwsSearchFile.java", "keyword="+keyword+",ext="+ext);
            // Of the inserted values only the keyword passes through escapeXml. The kind is fixed
            // at 2 and the page size at 200, while the offset comes from the caller.
            String json = String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?><sqlquery>\n" +
                            "  <userid>%s</userid>\n" +
                            "  <keyword>%s</keyword>\n" +
                            "  <kind>2</kind>" +
                            "  <ancestorid>%s</ancestorid>" +
                            "  <pagesize>200</pagesize>" +
                            "  <offset>%s</offset>" +
                            "  <ext>%s</ext>" +
                            "</sqlquery>\n", accountId, escapeXml(keyword), ancestorid, offset, ext);

            return new StringEntity(json, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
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
