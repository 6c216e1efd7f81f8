/*
 * Builds a create request from the config's token and userid plus a parent id, a name and times.
 * It posts the request to the info relay's /folder/create/ path and parses the answer with
 * IdParser.
 */
package app.request;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.net.parse.IdParser;
import app.net.util.Base64Encoder;

/** Creates a folder under a parent at the info relay; attribute holds the times as XML elements. */
public class FolderCreateRequest extends BaseApi {
	private final String parentId;
	private final String name;
	private final String attribute;

	public FolderCreateRequest(String parentId, String name, String attribute) {
		this.parentId = parentId;
		this.name = name;
		this.attribute = attribute;
	}

	@Override
	public BaseItem execute(ApiConfig config) throws ApiException {
		// The name goes out as Base64 of its UTF-8 bytes, so it needs no escaping. attribute goes
		// in raw because it already holds elements, and a null attribute leaves the element empty.
		String xml = "<create><token>" + escape(config.token) + "</token><userid>" + escape(config.userid)
				+ "</userid><parent>" + escape(parentId) + "</parent><display>" + Base64Encoder.encode(name)
				+ "</display><attribute>" + (attribute == null ? "" : attribute) + "</attribute></create>";
		return post(config.infoRelay, "/folder/create/", xml, new IdParser());
	}
}
