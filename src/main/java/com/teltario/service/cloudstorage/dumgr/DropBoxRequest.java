package com.teltario.service.cloudstorage.dumgr;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import com.dropbox.client2.f_2;
import com.dropbox.client2.v;
import com.dropbox.client2.a.b_2;
import com.dropbox.client2.a.e_2;
import com.dropbox.client2.c.m;

public final class DropBoxRequest {

    private final HttpUriRequest request;
    private final m session;

    protected DropBoxRequest(HttpUriRequest request,
                             m session)
    {
        this.request = request;
        this.session = session;
    }

    /**
     * Executes the request and builds the result from the parsed JSON response.
     */
    public f_2 execute() throws com.dropbox.client2.a.j, b_2 {
        HttpResponse response;
        try {
            // An abort is rethrown as e_2(-1), so callers can tell it apart from other b_2
            // failures, which pass through unchanged.
            response = v.a(session,
                    request, 180000);
        } catch (b_2 ex) {
            // An aborted request is reported separately from other failures.
            if (request.isAborted()) {
                throw new e_2(-1);
            } else {
                throw ex;
            }
        }
        // This is an unchecked cast: the parsed response must be a string-keyed map.
        Map<String, Object> docMap = (Map<String, Object>) v.a(response);
        return new f_2(docMap);
    }

}
