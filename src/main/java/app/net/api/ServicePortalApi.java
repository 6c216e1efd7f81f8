/*
 * Asks the portal for a service gateway: the request's XML is logged and posted to
 * /member/requestservicegateway/ via BaseApi's post, and the SyncStateParser result is cast to
 * LinkEntry, so that parser must produce one.
 */
package app.net.api;

import android.util.Log;

import app.net.model.LinkEntry;
import app.net.model.ServiceGatewayRequest;
import app.net.parse.SyncStateParser;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ServicePortalApi extends BaseApi {
    public ServicePortalApi(String host) {
        super(host);
    }

    public LinkEntry requestServiceGateway(ServiceGatewayRequest request) throws IOException, SAXException {
        String requestBodyXml = request.toXml();
        Log.d("ServicePortalApi", requestBodyXml);
        return (LinkEntry) super.post("/member/requestservicegateway/", requestBodyXml, new SyncStateParser());
    }

}
