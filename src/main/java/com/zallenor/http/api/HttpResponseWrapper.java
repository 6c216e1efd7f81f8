package com.zallenor.http.api;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response as the API servlets hand it to processRequest.
 */
public class HttpResponseWrapper extends HttpServletResponseWrapper {

    public HttpResponseWrapper(HttpServletResponse rsp) {
        super(rsp);
    }
}
