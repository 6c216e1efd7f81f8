package app.request;

import app.net.api.ApiConfig;
import app.net.api.ServicePortalApi;
import app.net.model.BaseItem;
import app.net.model.ListRequest;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * ListRequestBuilder builds the list request to
 * query the service gateway and parse the server 
 * response.
 */
public class ListRequestBuilder extends BaseApi {
	/**
	 * Execute a list request and parse the server response
	 */
	@Override
	protected BaseItem execute(ApiConfig config) throws IOException, SAXException {
		// Only the user id and password are taken from the passed config.
		ListRequest request = new ListRequest(config.userId, config.password);
		// The gateway is always built from ApiConfig.defaultConfig, so other fields of the passed
		// config do not change where this request goes.
		return new ServicePortalApi(ApiConfig.defaultConfig).requestServiceGateway(request);
	}
}
