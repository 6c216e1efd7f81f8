package app.request;

import app.net.api.ApiConfig;
import app.net.api.ServicePortalApi;
import app.net.api.core.error.ApiException;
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
	public BaseItem execute(ApiConfig config) throws ApiException {
		// Only the user id and password are taken from the passed config.
		ListRequest request = new ListRequest(config.userid, config.hashedPassword);
		// The gateway is always built from ApiConfig.defaultConfig, so other fields of the passed
		// config do not change where this request goes.
		try {
			return new ServicePortalApi(ApiConfig.defaultConfig).requestServiceGateway(request);
		} catch (IOException | SAXException e) {
			throw new ApiException(ApiException.SERVICE_ERROR, e);
		}
	}
}
