/*
 * Parses a sync-state response into a LinkEntry by reusing its fields: status goes to the status
 * code, servicegateway to the title, time to the summary and accountsyncstate to the link.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.LinkEntry;

import org.xml.sax.SAXException;

public class SyncStateParser extends ResponseParser {
	private LinkEntry result = new LinkEntry();

	public BaseItem getResult() { return result; }
	
	@Override
	public void endElement(String uri, String localName, String qName)
                 throws SAXException 
	{
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("status")) {
			result.setStatus(Integer.parseInt(text.toString().trim()));
		} 
		else if (localName.equalsIgnoreCase("servicegateway")) {
			result.setTitle(text.toString().trim());
		} 
		else if (localName.equalsIgnoreCase("time")) {
			result.setSummary(text.toString().trim());
		} 
		else if (localName.equalsIgnoreCase("accountsyncstate")) {
			result.setLink(text.toString().trim());
		} 
		
		// Each value is the trimmed text of its own element because the buffer is cleared at every
		// end tag.
		text.setLength(0);
	}
}
