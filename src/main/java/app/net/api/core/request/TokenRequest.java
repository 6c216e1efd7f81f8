/*
 * Gets a token for the user named in an ApiConfig. execute picks the gateway host and builds a
 * token request from the config's userid and hashedPassword. Any I/O or XML failure comes back as
 * an ApiException with the service-error status.
 */
package app.net.api.core.request;

import app.net.api.ApiConfig;
import app.net.api.ServiceGatewayApi;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.request.BaseApi;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Acquires the user's token from a service gateway: the one set with setServerAddress, else the
 * config's serviceGateway.
 */
public class TokenRequest extends BaseApi {
	private String serverAddress;

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	@Override
	public BaseItem execute(ApiConfig config) throws ApiException {
		// An address set earlier wins even when the config names a gateway; with neither set, host
		// is null.
		String host = serverAddress != null ? serverAddress : config.serviceGateway;
		try {
			return new ServiceGatewayApi(host).acquireToken(
					new app.net.model.TokenRequest(config.userid, config.hashedPassword));
		} catch (IOException | SAXException e) {
			throw new ApiException(ApiException.SERVICE_ERROR, e);
		}
	}
}
