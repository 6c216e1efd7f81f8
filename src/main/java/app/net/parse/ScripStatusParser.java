/*
 * Copies the status code and trimmed scrip text of a SAX response into a ScripStatusResult,
 * matching tag names case-insensitively.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.ScripStatusResult;

import org.xml.sax.SAXException;

public class ScripStatusParser extends ResponseParser 
{
	private ScripStatusResult result = new ScripStatusResult();

	public BaseItem getResult() { return result; }

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		super.endElement(uri, localName, qName);
	
		if (localName.equalsIgnoreCase("status"))
		{
			result.setStatus(Integer.parseInt(text.toString().trim()));
		}
		else if (localName.equalsIgnoreCase("scrip")) {
			// Scrip is stored as plain text with surrounding whitespace removed and no further
			// check.
			result.setScrip(text.toString().trim());
		}
		
		text.setLength(0);
	}
}
