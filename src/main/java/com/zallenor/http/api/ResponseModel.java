package com.zallenor.http.api;

import org.jdom.Document;

/**
 * A reply of an XML API: the document that the servlet writes back.
 */
public interface ResponseModel {

    Document toDocument();
}
