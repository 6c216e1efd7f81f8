/*
 * Sends a remove request for one entry id to the info relay, with the config's token and userid,
 * and parses the status answer.
 */
package app.request;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.net.parse.StatusParser;

/** Removes a file at the info relay (FolderEntryRequest a folder); the answer holds the status. */
public class FileEntryRequest extends BaseApi {
	private final String entryId;
	private final String kind;

	public FileEntryRequest(String entryId) {
		this(entryId, "file");
	}

	FileEntryRequest(String entryId, String kind) {
		this.entryId = entryId;
		this.kind = kind;
	}

	@Override
	public BaseItem execute(ApiConfig config) throws ApiException {
		String xml = "<remove><token>" + escape(config.token) + "</token><userid>" + escape(config.userid)
				+ "</userid><id>" + escape(entryId) + "</id></remove>";
		// kind picks the path, and the public constructor gives /file/remove/; kind goes into the
		// path unescaped.
		return post(config.infoRelay, "/" + kind + "/remove/", xml, new StatusParser());
	}
}
