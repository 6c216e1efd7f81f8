package app.request;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.net.parse.TransactionParser;
import app.net.util.Base64Encoder;

/**
 * Starts (or, with a transaction id, resumes) the upload of a file into a parent folder at the web
 * relay; the server answers the transaction and the offset it holds, or the file's id when it
 * already has the content.
 */
public class BinaryUploadRequest extends BaseApi {
	private final String token;
	private final long parentId;
	private final String name;
	private final String attribute;
	private final long size;
	private final String checksum;
	private String transactionId;

	public BinaryUploadRequest(String token, long parentId, String name, String attribute, long size, String checksum) {
		this.token = token;
		this.parentId = parentId;
		this.name = name;
		this.attribute = attribute;
		this.size = size;
		this.checksum = checksum;
	}

	public void setTransactionId(String transactionId) { this.transactionId = transactionId; }

	@Override
	public BaseItem execute(ApiConfig config) throws ApiException {
		String xml = "<initbinaryupload><token>" + escape(token) + "</token><parent>" + parentId + "</parent><name>"
				+ Base64Encoder.encode(name) + "</name><attribute>" + (attribute == null ? "" : attribute)
				+ "</attribute><size>" + size + "</size><checksum>" + escape(checksum) + "</checksum>"
				+ (transactionId != null ? "<transid>" + escape(transactionId) + "</transid>" : "") + "</initbinaryupload>";
		return post(config.webRelay, "/webrelay/initbinaryupload/", xml, new TransactionParser());
	}
}
