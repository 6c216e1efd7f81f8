package com.zallenor.http.api;

/**
 * A request of an XML API, built by the servlet's getRequestModel and handed to processRequest.
 */
public interface RequestModel {
}
