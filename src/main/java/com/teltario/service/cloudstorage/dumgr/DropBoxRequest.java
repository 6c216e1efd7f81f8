package com.teltario.service.cloudstorage.dumgr;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.session.Session;

public final class DropBoxRequest {

    private final HttpUriRequest request;
    private final Session session;

    protected DropBoxRequest(HttpUriRequest request,
                             Session session)
    {
        this.request = request;
        this.session = session;
    }

    /**
     * Executes the request and builds the result from the parsed JSON response.
     */
    public DropboxAPI.ChunkedUploadResponse execute() throws DropboxException, DropboxIOException {
        HttpResponse response;
        try {
            // An abort is rethrown as DropboxPartialFileException(-1), so callers can tell it apart
            // from other DropboxIOException failures, which pass through unchanged.
            response = RESTUtility.execute(session,
                    request, 180000);
        } catch (DropboxIOException ex) {
            // An aborted request is reported separately from other failures.
            if (request.isAborted()) {
                throw new DropboxPartialFileException(-1);
            } else {
                throw ex;
            }
        }
        // This is an unchecked cast: the parsed response must be a string-keyed map.
        Map<String, Object> docMap = (Map<String, Object>) RESTUtility.parseAsJSON(response);
        return new DropboxAPI.ChunkedUploadResponse(docMap);
    }

}
