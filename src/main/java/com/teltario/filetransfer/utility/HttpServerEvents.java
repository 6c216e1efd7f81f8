package com.teltario.filetransfer.utility;

/** A command that a browser ran on the file-transfer server. */
public class HttpServerEvents {

    public enum Action {
        Upload, Download, Delete, CreateFolder, Compress, Browse
    }

    private final Action action;

    public HttpServerEvents(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
