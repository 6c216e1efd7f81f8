/*
 * Performs a login request against an AAE endpoint and keeps the parsed answer in static fields.
 * login resets every field, builds an escaped XML body, sends it through the inherited
 * getHttpClient and tryConnect, and parses the reply; callers then read results through the static
 * getters. Because the state is static and shared, each login call overwrites the previous
 * results, and the getters are only meaningful after login returns.
 */
package com.teltario.service.asuscloud.client;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AaeLoginClient extends AAEHttp {
    /**
     * Raw status text from the reply; getStatusCode converts it with the inherited
     * IsResultSuccess.
     */
    private static String status;
    private static String userSvcLevel;
    private static String cusId;
    private static String userTicket;
    private static String deviceId;
    private static String deviceTicket;
    private static String[] relayInfos;
    private static String[] stunInfos;
    private static String[] turnInfos;
    private static String time;
    private static String ssoFlag;
    /**
     * Number of filled slots in the matching info array; entries at or past the count are null.
     */
    private static int relayCount;
    private static int stunCount;
    private static int turnCount;

    static {
        status = null;
        userSvcLevel = null;
        cusId = null;
        userTicket = null;
        deviceId = null;
        deviceTicket = null;
        relayInfos = null;
        stunInfos = null;
        turnInfos = null;
        time = null;
        ssoFlag = null;
        relayCount = 0;
        stunCount = 0;
        turnCount = 0;
    }

    /**
     * Passes the last stored status, which is null before any login or after a failed one.
     */
    public static int getStatusCode() {
        return IsResultSuccess(status);
    }

    // Escapes XML special characters so that input cannot alter the request document
    private static String escapeXml(String value) {
        // Null passes through, so String.format then writes the text null into the element.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first: done last, it would turn the already produced &lt;
        // into &amp;lt;. For example a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Fills six %s slots in order: user id, password and device id (these three escaped), then
     * Build.MODEL as the device name and the fixed devicetype and permission values.
     */
    private static String buildLoginXml(String username, String password,
            String deviceId) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><login>\n"
                + "  <userid>%s</userid>\n" + "  <passwd>%s</passwd>\n"
                + "  <devicemd5mac>%s</devicemd5mac>\n"
                + "  <devicename>%s</devicename>\n"
                + "  <deviceservice></deviceservice>\n"
                + "  <devicetype>%s</devicetype>\n"
                + "  <permission>%s</permission>\n" + "</login>\n";
        return String.format(body, new Object[] { escapeXml(username),
                escapeXml(password), escapeXml(deviceId),
                Build.MODEL, "13", "0" });
    }

    public static void login(String domain, String deviceId, String username,
            String password) {
        // Clearing first means a failed connection or an unreadable reply leaves null fields and
        // zero counts, not data from an earlier login.
        reset();

        // The arrays are allocated after reset, so the info getters return eight-slot arrays even
        // when the request fails; only before the first login are they null.
        relayInfos = new String[8];
        stunInfos = new String[8];
        turnInfos = new String[8];

        String path = "/aae/login";
        HttpURLConnection conn = (HttpURLConnection) getHttpClient(domain, path);
        if (conn == null) {
            Log.e("LoginAAE", "start(), Error!! failed to getHttpClient()...");
        } else {
            String xmlMsg = buildLoginXml(username, password, deviceId);

            // A null answer from tryConnect is treated as failure and leaves the fields cleared.
            String resp = tryConnect(conn, xmlMsg);
            if (resp == null) {
                Log.e("LoginAAE", "start(), Error!! failed to tryConnect()...");
            } else
                parseResponse(resp);
        }
    }

    /**
     * Walks the direct children of the login element. Children without a first child, such as
     * empty tags, are skipped; otherwise the first child's value, normally the element's text, is
     * stored. Tags are matched ignoring case; a repeated scalar tag keeps its last value, while
     * relay, stun and turn tags each append.
     */
    private static void parseResponseNode(Node node) {
        NodeList list = node.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node subNode = list.item(i);

            if (subNode.getFirstChild() == null) {
                continue;
            }
            String tag = subNode.getNodeName();
            String content = subNode.getFirstChild().getNodeValue();

            if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STATUS))
                status = content;
            else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_USERSVCLEVEL))
                userSvcLevel = content;
            else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_UCSID))
                cusId = content;
            else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_USERTICKET))
                userTicket = content;
            else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_DEVICEID))
                deviceId = content;
            else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_DEVICETICKET))
                deviceTicket = content;
            else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_RELAYINFO)) {
                // Each occurrence fills the next slot of an array sized eight in login, and the
                // count records how many slots hold data.
                relayInfos[relayCount] = content;
                relayCount += 1;
            } else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STUNINFO)) {
                stunInfos[stunCount] = content;
                stunCount += 1;
            } else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_TURNINFO)) {
                turnInfos[turnCount] = content;
                turnCount += 1;
            } else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_TIME))
                time = content;
            else if (tag.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_SSOFLAG)) {
                ssoFlag = content;
            }
        }
    }

    public static String getCusId() {
        return cusId;
    }

    private static void parseResponse(String xmlMsg) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputStream stream = new ByteArrayInputStream(xmlMsg.getBytes(
                    "UTF-8"));
            Document doc = builder.parse(stream);
            // normalize merges adjacent text nodes, so getFirstChild in parseResponseNode sees the
            // whole text of an element.
            doc.getDocumentElement().normalize();

            // Only the first login element is read; if none exists, the fields keep their reset
            // values.
            NodeList nodes = getElementsByTag(doc, RESPONSE_ELEMENT_TAG_LOGIN);
            if (nodes.getLength() == 0) {
                return;
            }
            Node node = nodes.item(0);

            parseResponseNode(node);
        } catch (ParserConfigurationException e) {
            // Parse errors are printed and swallowed, leaving the fields as reset left them.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getUserTicket() {
        return userTicket;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceTicket() {
        return deviceTicket;
    }

    /**
     * Returns the field's array itself, sized eight; only the first getRelayCount entries are
     * filled.
     */
    public static String[] getRelayInfos() {
        return relayInfos;
    }

    public static String[] getStunInfos() {
        return stunInfos;
    }

    public static String[] getTurnInfos() {
        return turnInfos;
    }

    public static String getSsoFlag() {
        return ssoFlag;
    }

    public static int getRelayCount() {
        return relayCount;
    }

    public static int getStunCount() {
        return stunCount;
    }

    public static int getTurnCount() {
        return turnCount;
    }

    /**
     * Same values as the static initializer; login calls it so each login starts from empty state.
     */
    private static void reset() {
        status = null;
        userSvcLevel = null;
        cusId = null;
        userTicket = null;
        deviceId = null;
        deviceTicket = null;
        relayInfos = null;
        stunInfos = null;
        turnInfos = null;
        time = null;
        ssoFlag = null;
        relayCount = 0;
        stunCount = 0;
        turnCount = 0;
    }
}
