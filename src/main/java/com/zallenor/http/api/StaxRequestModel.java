package com.zallenor.http.api;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

/**
 * A request of a StAX API: it reads its fields from the request document's events.
 */
public interface StaxRequestModel {

    void readXMLEvent(XMLEventReader reader) throws XMLStreamException, APIException;
}
