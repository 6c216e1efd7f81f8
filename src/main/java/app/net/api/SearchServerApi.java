/*
 * Sends full-text search queries as XML over HTTP POST and parses the XML reply into an item list.
 * search serializes the request and hands it to the post override here. That override builds the
 * URL, creates a fresh SSL context on every call, and adds authorization and a client-description
 * cookie. It then writes the body and runs a namespace-aware SAX parse with the caller's parser,
 * whose result it returns.
 */
package app.net.api;

import android.os.Build;
import android.util.Log;

import app.net.model.ApiConstants;
import app.net.model.BaseItem;
import app.net.model.ItemList;
import app.net.model.QueryRequest;
import app.net.parse.DirectoryListingParser;
import app.net.parse.ResponseParser;

import app.net.util.SslHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SearchServerApi extends BaseApi {
    /**
     * Appended after each endpoint path, so with suffix "x" a search goes to url(host) +
     * "/fulltext/sqlquery/x".
     */
    private String pathSuffix;

    public SearchServerApi(String host, String pathSuffix) {
        super(host);
        this.pathSuffix = pathSuffix;
    }

    public ItemList search(QueryRequest request) throws IOException, SAXException {
        String requestBodyXml = request.toXml();
        Log.d("SearchServerApi", requestBodyXml);
        // The cast holds only if DirectoryListingParser produces an ItemList; otherwise a
        // ClassCastException is thrown here.
        return (ItemList) post("/fulltext/sqlquery/", requestBodyXml, new DirectoryListingParser());
    }

    @Override
    protected BaseItem post(String path, String requestBodyXml, ResponseParser parser) throws IOException, SAXException {
        String fullUrl = url(getHost()) + path + pathSuffix;
        URL url = new URL(fullUrl);
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
            // SslHelper's trust managers, and below its hostname verifier, decide which servers
            // are accepted; any setup failure is wrapped as an IOException.
            sslContext.init(null, SslHelper.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Create the http connection
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // An http URL yields a non-HTTPS connection, so the SSL settings are applied only for
        // https.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(SslHelper.getHostnameVerifier());
        }

        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);

        // Set to POST
        connection.setRequestMethod("POST");
        String authorization = "";
        try {
            authorization = this.getAuthorization();
        } catch (Exception e) {
            // An authorization failure is reported as a MalformedURLException carrying only the
            // original message text.
            throw new MalformedURLException("Composing developer authorization string error:" + e.getMessage());
        }
        connection.addRequestProperty("Authorization", authorization);
        // Prepare cookie
        StringBuilder cookie = new StringBuilder();
        cookie.append("sid=").append(ApiConstants.SESSION_ID).append(";").append("c=").append(ApiConstants.CLIENT).append(";").append("v=")
                .append(ApiConstants.VERSION).append(";").append("EEE_MANU=").append(ApiConstants.MANUFACTURER).append(";").append("EEE_PROD=")
                .append(ApiConstants.PRODUCT).append(";").append("OS_VER=").append(Build.VERSION.SDK).append(";");
        Log.d("SearchServerApi", "cookie = " + cookie.toString());
        connection.addRequestProperty("cookie", cookie.toString());
        connection.setDoOutput(true);
        connection.setDoInput(true);
        try {
            // All request properties must be set before connecting, because headers cannot be
            // changed once the connection is open.
            connection.connect();
        } catch (IOException e) {
            Log.e("SearchServerApi", "Get Connection Error:" + e.getMessage(), e);
            throw e;
        }
        // Upload the request body
        OutputStream out = connection.getOutputStream();
        // The body is sent as UTF-8 bytes; getInputStream below then blocks until the server
        // replies or the 60-second read timeout expires.
        out.write(requestBodyXml.getBytes("UTF8"));
        out.flush();
        out.close();
        // Wait for the server response
        InputStream responseStream = connection.getInputStream();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(responseStream, parser);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            responseStream.close();
            connection.disconnect();
        }

        // The parser builds its result from SAX events, so it is read only after parsing has
        // finished and the stream has been closed.
        BaseItem response = parser.getResult();
        Log.d("SearchServerApi", String.valueOf(response.getStatus()));
        return response;
    }

}
