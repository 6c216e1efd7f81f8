package com.teltario.filetransfer.http.server;

import com.teltario.filemanager.filesystem.FileManager;
import com.teltario.filetransfer.http.server.method.GetHandler;
import com.teltario.filetransfer.http.server.method.PostHandlerFactory;
import com.teltario.filetransfer.receive.IReceiveFileHandler;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * The Wi-Fi file-transfer server: browsers on the LAN list, download, upload and zip the files of
 * its FileManager at http://host:port/. GETs go to GetHandler, POSTs to PostHandlerFactory's
 * handlers; the state listener hears of start, address and stop.
 */
public class HttpFileServer extends NanoHTTPD {

    private final FileManager fileManager;
    private final IHttpFileServerStateListener listener;
    private IReceiveFileHandler receiveFileHandler;

    public HttpFileServer(String host, int port, FileManager fileManager, IHttpFileServerStateListener listener) {
        super(host, port);
        this.fileManager = fileManager;
        this.listener = listener;
    }

    public void setReceiveFileHandler(IReceiveFileHandler handler) {
        receiveFileHandler = handler;
    }

    public boolean isRunning() {
        return isAlive();
    }

    /** The address browsers open, http://host:port. */
    public String getAddress() {
        return "http://" + getHostname() + ":" + getListeningPort();
    }

    @Override
    public void start() throws IOException {
        super.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        listener.onServerStarted();
        listener.onAddressChanged(getAddress());
    }

    @Override
    public void stop() {
        boolean wasRunning = isAlive();
        super.stop();
        if (wasRunning) {
            listener.onServerStopped();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() == Method.POST) {
            return PostHandlerFactory.createCommand(session, fileManager, receiveFileHandler).executeMethod();
        }
        return new GetHandler(session, fileManager).executeMethod();
    }
}
