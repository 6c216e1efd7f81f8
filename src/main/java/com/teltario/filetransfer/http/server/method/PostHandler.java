/*
 * Saves a browser upload. NanoHTTPD's parseBody writes each multipart file part to a temporary
 * file and maps the part name to that temp path, the form parameters give the part's client file
 * name, and FileManager.getFile turns the URI into the target folder. The temp file is copied
 * there and an Upload event is recorded. Subclasses reuse the FileManager and the receive handler
 * kept here.
 */
package com.teltario.filetransfer.http.server.method;

import com.teltario.filemanager.filesystem.FileManager;
import com.teltario.filetransfer.http.HttpConstants;
import com.teltario.filetransfer.receive.IReceiveFileHandler;
import com.teltario.filetransfer.utility.HttpFileServerAnalyzer;
import com.teltario.filetransfer.utility.HttpServerEvents;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * An upload: the multipart form's "file" part is saved under its own name in the folder that the
 * URL names.
 */
public class PostHandler extends IHttpMethodHandler {

    protected final FileManager fileManager;
    protected final IReceiveFileHandler receiveFileHandler;

    public PostHandler(NanoHTTPD.IHTTPSession session, FileManager fileManager, IReceiveFileHandler receiveFileHandler) {
        super(session);
        this.fileManager = fileManager;
        this.receiveFileHandler = receiveFileHandler;
    }

    /** The sender's session id, or null when the request has none. */
    protected String parseSessionId(Map<String, String> headers) {
        // Header names are looked up in lower case, as NanoHTTPD stores them.
        return headers.get(HttpConstants.HttpHeaderField.SESSION_ID.toString());
    }

    @Override
    public NanoHTTPD.Response executeMethod() {
        Map<String, String> files = new HashMap<String, String>();
        try {
            // Must run before getParameters, because parsing the multipart body is what fills in
            // the form parameters.
            session.parseBody(files);
            List<String> names = session.getParameters().get("file");
            File folder = fileManager.getFile(session.getUri());
            // Answers 400 when there is no file part, no file name, or when the URI doesn't name a
            // folder.
            if (files.get("file") == null || names == null || !folder.isDirectory()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, null, null);
            }
            // getName drops any directory part of the client's name, so "dir/photo.jpg" is saved
            // as "photo.jpg" directly in the folder.
            File target = new File(folder, new File(names.get(0)).getName());
            // REPLACE_EXISTING overwrites a file of the same name instead of failing.
            Files.copy(new File(files.get("file")).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            HttpFileServerAnalyzer.commandExecuted(new HttpServerEvents(HttpServerEvents.Action.Upload));
            // The body is the name the file was saved under.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, HttpConstants.HTTP_MIME_TYPE_PLAINTEXT,
                    target.getName());
        } catch (IOException | NanoHTTPD.ResponseException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, null, null);
        }
    }
}
