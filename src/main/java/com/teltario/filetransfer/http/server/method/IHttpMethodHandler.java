package com.teltario.filetransfer.http.server.method;

import fi.iki.elonen.NanoHTTPD;

/** Answers one HTTP request of the file-transfer server. */
public abstract class IHttpMethodHandler {

    protected final NanoHTTPD.IHTTPSession session;

    protected IHttpMethodHandler(NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    public abstract NanoHTTPD.Response executeMethod();
}
