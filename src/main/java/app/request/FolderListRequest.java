package app.request;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.net.parse.FolderListParser;

/**
 * Lists a page of a folder at the info relay: startIndex and pageSize pick the entries (a page size
 * of 0 gives all), page numbers the page, shareInfo asks for the folders' share details.
 */
public class FolderListRequest extends BaseApi {
	private final String folderId;
	private final int shareInfo;
	private final int startIndex;
	private final int pageSize;
	private final int page;
	private int sortField = -1;
	private int sortDirection = -1;

	public FolderListRequest(String folderId, int shareInfo, int startIndex, int pageSize, int page) {
		this.folderId = folderId;
		this.shareInfo = shareInfo;
		this.startIndex = startIndex;
		this.pageSize = pageSize;
		this.page = page;
	}

	public void setSortField(int sortField) { this.sortField = sortField; }

	public void setSortDirection(int sortDirection) { this.sortDirection = sortDirection; }

	@Override
	public BaseItem execute(ApiConfig config) throws ApiException {
		String xml = "<browse><token>" + escape(config.token) + "</token><userid>" + escape(config.userid)
				+ "</userid><folderid>" + escape(folderId) + "</folderid><sharedinfo>" + shareInfo + "</sharedinfo><startidx>"
				+ startIndex + "</startidx><pagesize>" + pageSize + "</pagesize><page>" + page + "</page>"
				+ (sortField > 0 ? "<sortby>" + sortField + "</sortby>" : "")
				+ (sortDirection > 0 ? "<sortdirection>" + sortDirection + "</sortdirection>" : "") + "</browse>";
		return post(config.infoRelay, "/folder/browse/", xml, new FolderListParser());
	}
}
