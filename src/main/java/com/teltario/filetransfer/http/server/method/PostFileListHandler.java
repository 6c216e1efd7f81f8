/*
 * Reads the announcement body and the sender's device name from the session and passes both to the
 * IReceiveFileHandler that the server was given. The handler's boolean decides the status, and a
 * body or length that can't be read gives 400.
 */
package com.teltario.filetransfer.http.server.method;

import com.teltario.filemanager.filesystem.FileManager;
import com.teltario.filetransfer.http.HttpConstants;
import com.teltario.filetransfer.receive.IReceiveFileHandler;
import com.teltario.filetransfer.utility.StringUtils;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * A sender announces the files it will send (the body, Content-Length bytes); the receive handler
 * accepts (200) or refuses (403) them. Without a receive handler the server takes none.
 */
public class PostFileListHandler extends PostHandler {

    public PostFileListHandler(NanoHTTPD.IHTTPSession session, FileManager fileManager, IReceiveFileHandler receiveFileHandler) {
        super(session, fileManager, receiveFileHandler);
    }

    @Override
    public NanoHTTPD.Response executeMethod() {
        // No handler was set through setReceiveFileHandler, so the request is refused before its
        // body is read.
        if (receiveFileHandler == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, null, null);
        }
        try {
            // Long.parseLong(null) throws NumberFormatException, so a request without a
            // Content-Length header ends in the 400 branch.
            String fileList = StringUtils.getFixLengthStringFromInputStream(session.getInputStream(),
                    Long.parseLong(session.getHeaders().get(HttpConstants.HttpHeaderField.CONTENT_LENGTH.toString())));
            // A missing device-name header is passed on as null.
            String device = session.getHeaders().get(HttpConstants.HttpHeaderField.DEVICE_NAME.toString());
            boolean accepted = receiveFileHandler.onFileListReceived(device, fileList);
            return NanoHTTPD.newFixedLengthResponse(accepted ? NanoHTTPD.Response.Status.OK
                    : NanoHTTPD.Response.Status.FORBIDDEN, null, null);
        } catch (IOException | NumberFormatException e) {
            // Read failures and a malformed length are both reported as the client's fault.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, null, null);
        }
    }
}
