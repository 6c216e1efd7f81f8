package com.teltario.service.cloudstorage.api2;

import android.util.Log;

import app.net.api.ApiConfig;

import com.teltario.service.cloudstorage.client.util.XmlResponseHandler;

import java.io.IOException;

import org.w3c.dom.Document;

public class ObtainTokenResult extends StatusResult {
    /**
     * Shared instance that parse returns whenever the body does not parse as XML. It carries
     * status 999, no token and success false, and its other fields are never filled.
     */
    public static final ObtainTokenResult EMPTY = new ObtainTokenResult(999, null, false);
    private String capacity;
    private String contentRelay;
    private String display;
    private String diskFreeSpace;
    private String expire;
    private String fileRelay;
    private String infoRelay;
    private String jobRelay;
    private String mediaRelay;
    private String rssRelay;
    private String searchServer;
    private String teamAdmin;
    private String teamFolderId;
    private String token;
    private String webRelay;

    private ObtainTokenResult(int status, String token, boolean success) {
        super(status, success);
        this.token = token;
    }

    public static ObtainTokenResult parse(String stringResponse) throws IOException {
        int status;
        Log.d("ObtainTokenResult", "ObtainTokenResult parse response");
        Document doc = XmlResponseHandler.INSTANCE.parse2(stringResponse);
        ObtainTokenResult result;

        if(doc != null) {
            try {
                // A missing or non-numeric status is rethrown as an IOException with the parse
                // message.
                status = Integer.parseInt(XmlResponseHandler.INSTANCE.getElementText(doc, "status"));
            } catch (Exception e) {
                throw new IOException(e.getLocalizedMessage());
            }

            String token = XmlResponseHandler.INSTANCE.getElementText(doc, "token");

            // Success needs both status 0 and a non-empty token; a status 0 reply without a token
            // is still a failure that keeps status 0.
            if (status == 0 && token != null && token.length() > 0) {
                result = new ObtainTokenResult(status, token, true);
                result.readFields(doc);
            } else {
                result = new ObtainTokenResult(status, null, false);
            }
        } else {
            result = EMPTY;
        }
        return result;
    }

    /**
     * Copies the text of fourteen named elements into their fields; the token is set by the
     * constructor instead.
     */
    private void readFields(Document doc) {
        this.infoRelay = XmlResponseHandler.INSTANCE.getElementText(doc, "inforelay");
        this.fileRelay = XmlResponseHandler.INSTANCE.getElementText(doc, "filerelay");
        this.rssRelay = XmlResponseHandler.INSTANCE.getElementText(doc, "rssrelay");
        this.contentRelay = XmlResponseHandler.INSTANCE.getElementText(doc, "contentrelay");
        this.webRelay = XmlResponseHandler.INSTANCE.getElementText(doc, "webrelay");
        this.mediaRelay = XmlResponseHandler.INSTANCE.getElementText(doc, "mediarelay");
        this.searchServer = XmlResponseHandler.INSTANCE.getElementText(doc, "searchserver");
        this.jobRelay = XmlResponseHandler.INSTANCE.getElementText(doc, "jobrelay");
        this.display = XmlResponseHandler.INSTANCE.getElementText(doc, "display");
        this.capacity = XmlResponseHandler.INSTANCE.getElementText(doc, "capacity");
        this.expire = XmlResponseHandler.INSTANCE.getElementText(doc, "expire");
        this.teamFolderId=XmlResponseHandler.INSTANCE.getElementText(doc,"teamfolderid");
        this.diskFreeSpace=XmlResponseHandler.INSTANCE.getElementText(doc,"diskfreespace");
        this.teamAdmin=XmlResponseHandler.INSTANCE.getElementText(doc, "teamadmin");

    }

    public ApiConfig toApiConfig(String regionid) {
        ApiConfig apicfg = new ApiConfig();
        // With a region id, webRelay and searchServer get ":" plus the id appended, and every "/"
        // in infoRelay becomes ":<id>/". For infoRelay "relay/info" and id "r1" the result is
        // "relay:r1/info". Without a region id, the values are copied unchanged.
        if(regionid != null && regionid.length() > 0) {
            apicfg.token = this.token;
            apicfg.webRelay = this.webRelay + ":" + regionid;
            apicfg.infoRelay = this.infoRelay.replace("/", ":" + regionid + "/");
            apicfg.searchServer = this.searchServer + ":" + regionid;
            apicfg.display = this.display;
            apicfg.capacity = this.capacity;
            apicfg.expireDate = this.expire;
            apicfg.teamFolderId=this.teamFolderId;
            apicfg.diskFreeSpace=this.diskFreeSpace;
            apicfg.teamAdmin=this.teamAdmin;
        } else {
            apicfg.token = this.token;
            apicfg.webRelay = this.webRelay;
            apicfg.infoRelay = this.infoRelay;
            apicfg.searchServer = this.searchServer;
            apicfg.display = this.display;
            apicfg.capacity = this.capacity;
            apicfg.expireDate = this.expire;
            apicfg.teamFolderId=this.teamFolderId;
            apicfg.diskFreeSpace=this.diskFreeSpace;
            apicfg.teamAdmin=this.teamAdmin;
        }

        Log.d("ObtainTokenResult", "apicfg.webRelay    ="+apicfg.webRelay);
        Log.d("ObtainTokenResult", "apicfg.infoRelay   ="+apicfg.infoRelay);
        Log.d("ObtainTokenResult", "apicfg.searchServer="+apicfg.searchServer);
        Log.d("ObtainTokenResult", "apicfg.teamFolderId="+apicfg.teamFolderId);
        Log.d("ObtainTokenResult", "apicfg.diskFreeSpace="+apicfg.diskFreeSpace);
        Log.d("ObtainTokenResult", "apicfg.teamAdmin = " + apicfg.teamAdmin);
        return apicfg;
    }
}
