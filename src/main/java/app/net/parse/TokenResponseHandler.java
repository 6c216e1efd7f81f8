/*
 * Turns a service gateway's token answer into a TokenResponse by looking only at closing elements
 * and storing each one's trimmed text under its local name.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.TokenResponse;

import org.xml.sax.SAXException;

/**
 * Fills a TokenResponse from a service gateway's answer: status, token, searchserver, inforelay,
 * webrelay, and the package's display, capacity and expire, matched case-insensitively.
 */
public class TokenResponseHandler extends ResponseParser {
	private TokenResponse result = new TokenResponse();

	public BaseItem getResult() { return result; }

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// Nesting is ignored: any element named display, capacity or expire lands in the package
		// info wherever it sits, and a later duplicate overwrites an earlier one.
		String value = text.toString().trim();
		TokenResponse.PackageInfo info = result.getPackageInfo();
		if (localName.equalsIgnoreCase("status")) {
			result.setStatus(Integer.parseInt(value));
		} else if (localName.equalsIgnoreCase("token")) {
			result.setToken(value);
		} else if (localName.equalsIgnoreCase("searchserver")) {
			result.setSearchServer(value);
		} else if (localName.equalsIgnoreCase("inforelay")) {
			result.setInfoRelay(value);
		} else if (localName.equalsIgnoreCase("webrelay")) {
			result.setWebRelay(value);
		} else if (localName.equalsIgnoreCase("display")) {
			info.setDisplayName(value);
		} else if (localName.equalsIgnoreCase("capacity")) {
			info.setCapacity(value);
		} else if (localName.equalsIgnoreCase("expire")) {
			info.setExpireDate(value);
		}
		// Reset after each element, so an enclosing element's value holds only the text after its
		// last child.
		text.setLength(0);
	}
}
