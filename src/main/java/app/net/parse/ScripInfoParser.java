/*
 * Copies the status code and trimmed scrip text of a SAX response into a ScripInfoResult, matching
 * tag names case-insensitively.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.ScripInfoResult;

import org.xml.sax.SAXException;

public class ScripInfoParser extends ResponseParser {
	private ScripInfoResult result = new ScripInfoResult();

	public BaseItem getResult() { return result; }

	public ScripInfoParser()
	{
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("status")) {
			// Status text must be a decimal integer; anything else makes parseInt throw
			// NumberFormatException.
			result.setStatus(Integer.parseInt(text.toString().trim()));
		} 
		else if (localName.equalsIgnoreCase("scrip")) {
			result.setScrip(text.toString().trim());
		} 
		
		text.setLength(0);
	}
}
