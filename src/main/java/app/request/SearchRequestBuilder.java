package app.request;

import app.net.api.ApiConfig;
import app.net.api.SearchServerApi;
import app.net.model.BaseItem;
import app.net.model.QueryRequest;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * SearchRequestBuilder builds search request and parses response
 */
public class SearchRequestBuilder extends BaseApi
{
	// offset defines the offset to the search list
	private int offset;

	// size defines the 'next' number of records
	private int limit;

	// page size controls the number of records in each page
	private int pageSize = 10;

	// token to get the next page of records
	private String pageToken;

	// a name filter
	private String nameFilter;

	// type filter
	private String typeFilter;

	// passed to the query as its ancestor id
	private String sortOrder;

	/**
	 * Constructor
     *
	 * @param nameFilter name filter
	 * @param typeFilter type filter
	 * @param offset offset
	 * @param limit limit
	 */
	public SearchRequestBuilder(String nameFilter, final String typeFilter, 
            int offset, int limit)
	{
		this.nameFilter = nameFilter;
		this.typeFilter = typeFilter;
		this.offset = offset;
		this.limit = limit;
	}

	/**
	 * Set search size for pagination
     *
	 * @param limit search size limit
	 */
	public void setLimit(int limit) { this.limit = limit; }

	/**
	 * Set sorting order
	 */
	public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }

	/**
	 * Set the page size for pagination
	 */
	public void setPageSize(int pageSize) { this.pageSize = pageSize; }

	/**
	 * Set the page token for pagination
	 */
	public void setPageToken(String pageToken) { this.pageToken = pageToken; }
	
	/**
	 * Builds the query from the stored settings and sends it to the search server named in the
	 * passed config.
	 */
	@Override
	public BaseItem execute(ApiConfig config) throws IOException, SAXException 
	{
		QueryRequest qr = new QueryRequest(config.userid, offset, limit);
		// Null filters are skipped, so the query keeps whatever defaults it starts with; the type
		// filter is sent as the mark id.
		if (nameFilter != null) qr.setKeyword(nameFilter);
		if (typeFilter != null) qr.setMarkId(typeFilter);
		if (sortOrder != null) qr.setAncestorId(sortOrder);
		if (pageToken != null) qr.setExt(pageToken);
		// A page size of zero or less leaves the query's own page size untouched; the field starts
		// at 10, so by default 10 is sent.
		if (pageSize > 0) qr.setPageSize(pageSize);
		return new SearchServerApi(config.searchServer, config.apiKey).search(qr);
	}
}
