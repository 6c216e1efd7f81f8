package com.zallenor.http.api;

/**
 * A StAX request whose reply may be cached: equal keys get the same reply.
 */
public interface KeyedRequestModel extends StaxRequestModel {

    Object getKey(HttpRequestWrapper req);
}
