/*
 * Parses XML streams into JDOM Documents and writes Documents back to streams; the class holds no
 * state, and each read builds its own SAXBuilder.
 */
package com.zallenor.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes the XML documents of the API servlets with JDOM (UTF-8).
 */
public final class JDomXmlUtil {

    private JDomXmlUtil() {
    }

    public static Document readXML(InputStream in) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // Turning off external general and parameter entities and the loading of an external DTD
        // keeps parsing to the bytes of the given stream.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder.build(in);
    }

    public static void writeXML(Document doc, OutputStream out) throws IOException {
        // The raw format writes the tree as it stands, without indenting or trimming whitespace.
        new XMLOutputter(Format.getRawFormat()).output(doc, out);
    }
}
