/*
 * Posts the user's token and id to the info relay's getmysyncfolder path and reads the answer with
 * an inline parser that fills one MySyncFolderResponse with the status and the folder id.
 */
package app.request;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.net.model.MySyncFolderResponse;
import app.net.parse.ResponseParser;

/** Asks the info relay for the id of the user's top folder. */
public class MySyncFolderRequest extends BaseApi {
	@Override
	public BaseItem execute(ApiConfig config) throws ApiException {
		String xml = "<getmysyncfolder><token>" + escape(config.token) + "</token><userid>" + escape(config.userid)
				+ "</userid></getmysyncfolder>";
		return post(config.infoRelay, "/folder/getmysyncfolder/", xml, new ResponseParser() {
			private final MySyncFolderResponse result = new MySyncFolderResponse();

			public BaseItem getResult() { return result; }

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (localName.equalsIgnoreCase("status")) {
					// Integer.parseInt throws NumberFormatException if the trimmed status text is
					// not a whole number.
					result.setStatus(Integer.parseInt(text.toString().trim()));
				} else if (localName.equalsIgnoreCase("id")) {
					result.setFolderId(text.toString().trim());
				}
				// Empties text after every closing tag, matched or not, so the next element's
				// value is read on its own.
				text.setLength(0);
			}
		});
	}
}
