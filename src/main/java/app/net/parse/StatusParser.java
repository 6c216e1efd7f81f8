/*
 * Copies the status code and trimmed scrip text of a SAX response into a StatusResult, matching
 * tag names case-insensitively.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.StatusResult;

import org.xml.sax.SAXException;

public class StatusParser extends ResponseParser
{
	private StatusResult result = new StatusResult();
	
	public BaseItem getResult() { return result; }

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("status")) {
			result.setStatus(Integer.parseInt(text.toString().trim()));
		} 
		else if (localName.equalsIgnoreCase("scrip")) {
			result.setScrip(text.toString().trim());
		}
		// Clearing here means each element's value holds only its own text, not text left over
		// from earlier elements.
		text.setLength(0);
	}
}
