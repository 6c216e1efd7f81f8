/*
 * Reads a status code and an optional file id from a SAX response into a FileIdResult, matching
 * tag names case-sensitively.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.FileIdResult;

import org.xml.sax.SAXException;

public class FileIdParser extends ResponseParser 
{
	private FileIdResult result = new FileIdResult();

	public BaseItem getResult() { return result; }
	
	@Override
	public void endElement(String uri, String localName, String qName)  throws SAXException 
	{
		super.endElement(uri, localName, qName);
		if (localName.equals("status")) {
			result.setStatus(Integer.parseInt(text.toString().trim()));
		} 
		else if (localName.equals("fileid")) {
			// A blank fileid leaves the id unset rather than reaching parseLong.
			if (text.toString().trim().length() > 0)
				result.setFileId(Long.parseLong(text.toString().trim()));
		} 
		
		text.setLength(0);
	}
}
