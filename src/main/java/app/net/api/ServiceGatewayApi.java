/*
 * Requests an access token: acquireToken serializes the TokenRequest to XML, logs it, and posts it
 * to /member/acquiretoken/ through BaseApi's post, casting the handler's result to TokenResponse.
 */
package app.net.api;

import android.util.Log;

import app.net.model.TokenRequest;
import app.net.model.TokenResponse;
import app.net.parse.TokenResponseHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Handles Web api calls <br/>
 */
public class ServiceGatewayApi extends BaseApi {
    public ServiceGatewayApi(String host) {
        super(host);
    }

    public TokenResponse acquireToken(TokenRequest request) throws IOException, SAXException {
        String requestBodyXml = request.toXml();
        Log.d("ServiceGatewayApi", requestBodyXml);
        return (TokenResponse) super.post("/member/acquiretoken/", requestBodyXml, new TokenResponseHandler());
    }
}
