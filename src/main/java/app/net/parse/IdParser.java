/*
 * Fills a FolderCreateResponse from a SAX response, with tag names matched case-insensitively:
 * status becomes an int, scrip is kept as trimmed text, and id becomes a long folder id.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.FolderCreateResponse;

import org.xml.sax.SAXException;

public class IdParser extends ResponseParser {
	private FolderCreateResponse result = new FolderCreateResponse();

	public BaseItem getResult() { return result; }
	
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
		else if (localName.equalsIgnoreCase("id") && !text.toString().trim().equalsIgnoreCase("null") 
				&& !text.toString().trim().equalsIgnoreCase("")
				&& !text.toString().trim().equalsIgnoreCase("undefine")) {
			// This runs only when the trimmed id text is not null, empty or undefine in any letter
			// case; for example, 42 becomes folder id 42.
			result.setFolderId(Long.parseLong(text.toString().trim()));
		} 

		text.setLength(0);
	}
}
