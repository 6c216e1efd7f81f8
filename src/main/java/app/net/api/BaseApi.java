package app.net.api;

import app.net.model.BaseItem;
import app.net.parse.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * POSTs an XML request to a web-storage server and parses the answer. The setting
 * account.server (a system property, e.g. http://127.0.0.1:8080) takes the place of every
 * server host, so a run can point the client at a server on this machine.
 */
public class BaseApi {
    private final String host;

    public BaseApi(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    /** The base address of a server host: the setting account.server when it is set, else https://host. */
    public static String url(String host) {
        return System.getProperty("account.server", "https://" + host);
    }

    /** Sends an XML request to this server and gives the parsed answer. */
    public BaseItem call(String path, String requestBodyXml, ResponseParser parser) throws IOException, SAXException {
        return post(path, requestBodyXml, parser);
    }

    /** The Authorization header of a developer's call: the client, a time and its SHA-1 digest. */
    protected String getAuthorization() throws Exception {
        String time = String.valueOf(System.currentTimeMillis());
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
        StringBuilder signature = new StringBuilder();
        for (byte b : digest.digest((app.net.model.ApiConstants.CLIENT + time).getBytes("UTF-8"))) {
            signature.append(String.format("%02x", b));
        }
        return "client=\"" + app.net.model.ApiConstants.CLIENT + "\",timestamp=\"" + time + "\",signature=\"" + signature + "\"";
    }

    protected BaseItem post(String path, String requestBodyXml, ResponseParser parser) throws IOException, SAXException {
        URL url = new URL(url(host) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setDoOutput(true);
        try {
            OutputStream out = connection.getOutputStream();
            out.write(requestBodyXml.getBytes("UTF8"));
            out.close();
            InputStream in = connection.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(in, parser);
            in.close();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            connection.disconnect();
        }
        return parser.getResult();
    }
}
