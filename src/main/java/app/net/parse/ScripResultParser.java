/*
 * Copies the status code and trimmed scrip text of a SAX response into a ScripResult, matching tag
 * names case-insensitively.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.ScripResult;

import org.xml.sax.SAXException;

public class ScripResultParser extends ResponseParser
{
	private ScripResult result = new ScripResult();

	public BaseItem getResult() { return result; }
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		super.endElement(uri, localName, qName);
	
		if (localName.equalsIgnoreCase("status"))
		{
			result.setStatus(Integer.parseInt(text.toString().trim()));
		}
		else if (localName.equalsIgnoreCase("scrip")) {
			result.setScrip(text.toString().trim());
		}
		
		// Resetting the buffer after each end tag keeps one element's text out of the next.
		text.setLength(0);
	}
}
