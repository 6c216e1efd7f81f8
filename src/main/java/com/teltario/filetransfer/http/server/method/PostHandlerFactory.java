/*
 * Chooses the POST handler from the request URI. "/filelist" and "/disconnect" must match exactly.
 * Every other URI goes to the generic PostHandler, so the result is never null.
 */
package com.teltario.filetransfer.http.server.method;

import com.teltario.filemanager.filesystem.FileManager;
import com.teltario.filetransfer.receive.IReceiveFileHandler;

import fi.iki.elonen.NanoHTTPD;

public class PostHandlerFactory {
    public static IHttpMethodHandler createCommand(
            NanoHTTPD.IHTTPSession session, FileManager filemgr, IReceiveFileHandler receiveHandler){
        IHttpMethodHandler httpFunction = null;
        if (session.getUri().compareTo("/filelist") == 0) {
            httpFunction = new PostFileListHandler(session, filemgr, receiveHandler);
        }else if (session.getUri().compareTo("/disconnect") == 0){
            httpFunction = new PostDisconnectHandler(session, filemgr, receiveHandler);
        }else if (session.getUri().startsWith("/compress")){
            // This is a prefix match, so "/compress/a" also lands here. The compress handler is
            // built without the receive handler.
            httpFunction = new PostCompressHandler(session, filemgr);
        }else {
            httpFunction = new PostHandler(session, filemgr, receiveHandler);
        }
        return httpFunction;
    }
}
