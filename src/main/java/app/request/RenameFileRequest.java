/*
 * Builds a rename call for one entry at the info relay; kind, "file" from the public constructor
 * or "folder" through the package-private one, picks the path /file/rename/ or /folder/rename/.
 */
package app.request;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.net.parse.StatusParser;
import app.net.util.Base64Encoder;

/** Gives a file a new name at the info relay (RenameFolderRequest a folder); the answer holds the status. */
public class RenameFileRequest extends BaseApi {
	private final String entryId;
	private final String name;
	private final String kind;

	public RenameFileRequest(String entryId, String name) {
		this(entryId, name, "file");
	}

	RenameFileRequest(String entryId, String name, String kind) {
		this.entryId = entryId;
		this.name = name;
		this.kind = kind;
	}

	@Override
	public BaseItem execute(ApiConfig config) throws ApiException {
		// The new name is sent Base64-encoded in the display element, while the token, user id and
		// entry id are escaped as text.
		String xml = "<rename><token>" + escape(config.token) + "</token><userid>" + escape(config.userid)
				+ "</userid><id>" + escape(entryId) + "</id><display>" + Base64Encoder.encode(name) + "</display></rename>";
		return post(config.infoRelay, "/" + kind + "/rename/", xml, new StatusParser());
	}
}
