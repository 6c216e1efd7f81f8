package app.request;

import app.net.api.ApiConfig;
import app.net.model.BaseItem;

import java.io.IOException;

import org.xml.sax.SAXException;

/** A web-storage request that runs with the settings of an ApiConfig and gives the parsed answer. */
public abstract class BaseApi {
	protected abstract BaseItem execute(ApiConfig config) throws IOException, SAXException;
}
