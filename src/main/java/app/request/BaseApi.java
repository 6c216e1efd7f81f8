package app.request;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.BaseItem;
import app.net.parse.ResponseParser;

import java.io.IOException;

import org.xml.sax.SAXException;

/** A web-storage request that runs with the settings of an ApiConfig and gives the parsed answer. */
public abstract class BaseApi {
	protected abstract BaseItem execute(ApiConfig config) throws IOException, SAXException;

	/** POSTs the XML to a path of host and parses the answer; a failed exchange is a service error. */
	protected static BaseItem post(String host, String path, String xml, ResponseParser parser) throws ApiException {
		try {
			return new app.net.api.BaseApi(host).call(path, xml, parser);
		} catch (IOException | SAXException e) {
			throw new ApiException(ApiException.SERVICE_ERROR, e);
		}
	}

	protected static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
