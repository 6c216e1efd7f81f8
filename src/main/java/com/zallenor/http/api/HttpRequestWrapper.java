package com.zallenor.http.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as the API servlets hand it to processRequest.
 */
public class HttpRequestWrapper extends HttpServletRequestWrapper {

    public HttpRequestWrapper(HttpServletRequest req) {
        super(req);
    }
}
