/*
 * Answers a browser's GET by resolving the request URI through the FileManager and then either
 * listing a folder as JSON or streaming a file's bytes as a download. A Browse or Download usage
 * event is recorded before each successful response is built. A file that can't be found gives 404
 * and a JSON failure gives 500, both with no body.
 */
package com.teltario.filetransfer.http.server.method;

import com.teltario.filemanager.filesystem.FileManager;
import com.teltario.filetransfer.http.HttpConstants;
import com.teltario.filetransfer.utility.HttpFileServerAnalyzer;
import com.teltario.filetransfer.utility.HttpServerEvents;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import fi.iki.elonen.NanoHTTPD;

/**
 * A GET: a folder is answered with its entries as JSON ({"items":[{name, path, size,
 * isDirectory}]}), a file (a zip made before included) with its bytes as a download.
 */
public class GetHandler extends IHttpMethodHandler {

    private final FileManager fileManager;

    public GetHandler(NanoHTTPD.IHTTPSession session, FileManager fileManager) {
        super(session);
        this.fileManager = fileManager;
    }

    @Override
    public NanoHTTPD.Response executeMethod() {
        // The URI is used both to find the file and as the base of each listed child's path, so a
        // listed path can be sent back as a later GET.
        String path = session.getUri();
        try {
            // A FileNotFoundException thrown here, or by opening the stream below, ends in the 404
            // branch.
            File file = fileManager.getInputFile(path);
            if (file.isDirectory()) {
                HttpFileServerAnalyzer.commandExecuted(new HttpServerEvents(HttpServerEvents.Action.Browse));
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                        HttpConstants.HTTP_MIME_TYPE_JSON, list(file, path).toString());
            }
            HttpFileServerAnalyzer.commandExecuted(new HttpServerEvents(HttpServerEvents.Action.Download));
            // NanoHTTPD sends exactly file.length() bytes from the stream as a fixed-length body;
            // the MIME type is guessed from the name's extension.
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                    NanoHTTPD.getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
            // The attachment disposition makes the browser save the file instead of showing it,
            // e.g. "attachment; filename=a.mp3".
            response.addHeader(HttpConstants.HttpHeaderField.CONTENT_DISPOSITION.toString(),
                    HttpConstants.HTTP_CONTENT_DISPOSITION_PREFIX + file.getName());
            return response;
        } catch (FileNotFoundException e) {
            // A null MIME type and a null body give an empty answer with only the status.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, null, null);
        } catch (JSONException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, null, null);
        }
    }

    private static JSONObject list(File folder, String path) throws JSONException {
        JSONArray items = new JSONArray();
        File[] children = folder.listFiles();
        // Adds a slash only where one is missing: "/music" with child "a.mp3" gives
        // "/music/a.mp3", and "/" gives "/a.mp3".
        String base = path.endsWith("/") ? path : path + "/";
        // listFiles returns null for a folder that can't be read; that case gives {"items":[]}.
        for (File child : children == null ? new File[0] : children) {
            items.put(new JSONObject().put("name", child.getName()).put("path", base + child.getName())
                    .put("size", child.length()).put("isDirectory", child.isDirectory()));
        }
        return new JSONObject().put("items", items);
    }
}
