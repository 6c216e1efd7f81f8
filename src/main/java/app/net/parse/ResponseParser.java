/*
 * Base SAX handler that collects element text into a shared buffer; subclasses read the buffer in
 * endElement and return what they build from getResult.
 */
package app.net.parse;

import app.net.model.BaseItem;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ResponseParser is the base class of all common parsers
 */
public abstract class ResponseParser extends DefaultHandler
{
	protected StringBuilder text;

	public abstract BaseItem getResult();

	@Override
	public void characters(char[] ch, int start, int length)  
            throws SAXException
	{
		super.characters(ch, start, length);
		text.append(ch, start, length);
	}
	

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// The buffer is created per document, so it stays null until startDocument runs.
		text = new StringBuilder();
	}
}
