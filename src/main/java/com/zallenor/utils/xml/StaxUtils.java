/*
 * Hands out StAX stream writers and event readers from two shared factories made once when the
 * class loads; the static block configures the input factory before any reader can be created.
 */
package com.zallenor.utils.xml;

import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * StAX readers and writers of the API servlets, from the platform's factories.
 */
public final class StaxUtils {

    private static final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    private static final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

    static {
        // With DTD support and external entities off, readers made here neither process a DTD nor
        // load outside entities.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    private StaxUtils() {
    }

    /** A writer of UTF-8 bytes. */
    public static XMLStreamWriter createXMLStreamWriter(OutputStream out) throws XMLStreamException {
        return outputFactory.createXMLStreamWriter(out, "UTF-8");
    }

    public static XMLStreamWriter createXMLStreamWriter(Writer writer) throws XMLStreamException {
        // Unlike the OutputStream form, no encoding is passed here, so the Writer decides how
        // characters become bytes.
        return outputFactory.createXMLStreamWriter(writer);
    }

    public static XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
        return inputFactory.createXMLEventReader(reader);
    }
}
