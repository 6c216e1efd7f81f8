/*
 * Runs a paged search on the search server and collects the hits as file objects. The scope is the
 * path's folder id, or the config's sync folder id when the path or its id is null. The query is a
 * JSON object of keyword and extension, each empty when missing. Each page's XML reply is parsed,
 * and a nonzero status ends the loop with a converted error. The collected hits replace the
 * message's file objects only when the task was neither cancelled nor failed.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;

import com.teltario.service.cloudstorage.api2.SearchFileRequest;
import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.client.util.XmlResponseHandler;
import com.teltario.service.cloudstorage.common.MsgObj;

import app.net.api.ApiConfig;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Searches the device by name (the message's keyword, and the extensions of its argument) under
 * the folder of the message's path, page by page, and answers with all hits under 115.
 */
public class EntityTask extends MessengerTask {
    /**
     * The loop asks for another page only when a page holds exactly this many entries. For
     * example, 450 hits arrive as 200, 200 and 50 at offsets 0, 200 and 400.
     */
    private static final int PAGE_SIZE = 200;

    public EntityTask(CloudClient client, MsgObj msgObj, Messenger activityMessenger, HcConnection connection) {
        super(client, msgObj, activityMessenger, connection);
    }

    @Override
    int getMessageType() {
        return 115;
    }

    @Override
    protected Integer runInBackground(Object... params) {
        int errorCode = 0;
        ArrayList<MsgObj.FileObj> found = new ArrayList<>();
        try {
            ApiConfig apiConfig = getSession().getApiConfig2(false);
            // Like the final reply, this early answer prefers 6004 when the task was cancelled.
            if (apiConfig == null) {
                sendErrorMessage(isCancelled() ? 6004 : 6005);
                return 6005;
            }
            MsgObj.FileObj folder = getMsgObj().getFileObjPath();
            String ancestor = folder != null && folder.getFileId() != null ? folder.getFileId() : apiConfig.mySyncFolderId;
            JSONObject query = new JSONObject();
            query.put("keyword", getMsgObj().getKeyword() == null ? "" : getMsgObj().getKeyword());
            query.put("ext", getMsgObj().getArgument() == null ? "" : getMsgObj().getArgument());
            int offset = 0;
            int count;
            do {
                HttpResponse response = (HttpResponse) new SearchFileRequest(getClient(), apiConfig.searchServer, apiConfig.token,
                        getClient().getUserId(), query.toString(), String.valueOf(offset), ancestor).execute();
                Document doc = XmlResponseHandler.INSTANCE.parse2(EntityUtils.toString(response.getEntity()));
                // A status text that is not a number throws here and is reported as 999 below.
                int status = Integer.parseInt(XmlResponseHandler.INSTANCE.getElementText(doc, "status"));
                if (status != 0) {
                    errorCode = ErrorCodeConverter.convertErrorCode(status);
                    break;
                }
                NodeList entries = XmlResponseHandler.INSTANCE.findElements(doc, "entry");
                count = entries.getLength();
                for (int i = 0; i < count; i++) {
                    Element e = (Element) entries.item(i);
                    boolean isFolder = "1".equals(text(e, "isfolder"));
                    // Folders get size 0 and "DWR", files "-WR". The lastmodified seconds are
                    // stored as milliseconds, e.g. 1000 becomes 1000000. A missing size or
                    // lastmodified tag gives "" and a parse error, reported as 999.
                    MsgObj.FileObj file = new MsgObj.FileObj(text(e, "display"), text(e, "parent"), isFolder,
                            isFolder ? 0 : Double.parseDouble(text(e, "size")),
                            Long.parseLong(text(e, "lastmodified")) * 1000, isFolder ? "DWR" : "-WR", false);
                    file.setFileId(text(e, "id"));
                    found.add(file);
                }
                // The next request starts after every entry received so far.
                offset += count;
            } while (count == PAGE_SIZE && !isCancelled());
        } catch (HcOperationException e) {
            errorCode = e.getErrorCode() == 206 ? 6005 : e.getErrorCode();
        } catch (IOException | RuntimeException | org.json.JSONException e) {
            // Parse and cast failures land here as 999, and any hits gathered so far are dropped.
            errorCode = 999;
        }
        if (isCancelled()) {
            sendErrorMessage(6004);
        } else if (errorCode != 0) {
            sendErrorMessage(errorCode);
        } else {
            getMsgObj().setFileObjs(found.toArray(new MsgObj.FileObj[0]));
            sendCallbackMessage(1);
        }
        return errorCode;
    }

    /**
     * Searches all descendants, not only direct children, and takes the first match; "" when there
     * is none.
     */
    private static String text(Element e, String name) {
        NodeList list = e.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }
}
