package com.zallenor.http.api;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A reply of a StAX API: it writes the reply document.
 */
public interface StaxResponseModel {

    void writeXMLStream(XMLStreamWriter writer) throws XMLStreamException;
}
