/*
 * Reads an upload transaction reply into a BinaryUploadResponse: status, transaction id, byte
 * offset, latest checksum and an optional file id. Tag names are matched case-sensitively.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.BinaryUploadResponse;

import org.xml.sax.SAXException;

public class TransactionParser extends ResponseParser {
	private BinaryUploadResponse result = new BinaryUploadResponse();

	public BaseItem getResult() { return result; }
	
	@Override
	public void endElement(String uri, String localName, String qName)  throws SAXException 
	{
		super.endElement(uri, localName, qName);
		if (localName.equals("status")) {
			result.setStatus(Integer.parseInt(text.toString().trim()));
        } else if (localName.equals("transid")) {
        	result.setTransactionId(text.toString().trim());
        } else if (localName.equals("offset")) {
        	// Offset is parsed as a long, so positions past the int range are kept.
        	result.setOffset(Long.parseLong(text.toString().trim()));
        } else if (localName.equals("latestchecksum")) {
            result.setLatestChecksum(text.toString().trim());
        } else if (localName.equals("fileid")) {
			// A blank fileid leaves the file id unset.
			if (text.toString().trim().length() > 0)
				result.setFileId(Long.valueOf(Long.parseLong(text.toString().trim())));
		}

		text.setLength(0);
	}	
}
