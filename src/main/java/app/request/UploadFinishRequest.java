package app.request;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.net.parse.FileIdParser;

/** Ends an upload's transaction at the web relay; the server answers the stored file's id. */
public class UploadFinishRequest extends BaseApi {
	private final String token;
	private final String transactionId;

	public UploadFinishRequest(String token, String transactionId) {
		this.token = token;
		this.transactionId = transactionId;
	}

	@Override
	public BaseItem execute(ApiConfig config) throws ApiException {
		String xml = "<finishbinaryupload><token>" + escape(token) + "</token><transid>" + escape(transactionId)
				+ "</transid></finishbinaryupload>";
		return post(config.webRelay, "/webrelay/finishbinaryupload/", xml, new FileIdParser());
	}
}
