/*
 * Sends a user id and password as an XML body to a fixed endpoint and keeps the status, service
 * area and time from the reply in three static fields. fnStart clears the fields, builds and
 * escapes the body, sends it through the inherited connection helpers and parses the reply.
 * Callers then read the outcome through fnIsSuccess and fneGetServerAreaURL, so fnStart must run
 * first, and every caller in the process shares the results. Each failure (no connection, no
 * response, unparsable XML, no getservicearea element) only logs or prints a stack trace and
 * leaves the fields null.
 */
package com.teltario.service.asuscloud.client;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AAEGetServiceArea extends AAEHttp
{
	private static final String TAG = AAEGetServiceArea.class.getSimpleName();

	/**
	 * These hold the results of the latest fnStart; they are static, so any later call replaces
	 * what an earlier one stored.
	 */
	private static String mServerStatus = null;
	private static String mServiceAreaURL = null;
	private static String mPayLoadTimeStamp = null;

	private static void clearData()
	{
		mServerStatus = null;
		mServiceAreaURL = null;
		mPayLoadTimeStamp = null;
	}

	/**
	 * public buss method
	 * 
	 * @param strName
	 * @param strPWD
	 */

	public static void fnStart(String strName, String strPWD)
	{
		// Clearing first means an earlier successful result is not reported after this call fails
		// partway.
		clearData();

		HttpURLConnection urlConnection = (HttpURLConnection) getHttpClient("https://spweb.vendor.example",
				"/aae/getservicearea");
		if (urlConnection == null) {
			Log.e(TAG, "start(), Error!! failed to getHttpClient()...");
		} else {
			// A null id or password passes through escapeXml as null, and String.format then
			// writes it as the text null.
			String strXMLBody = generateXMLBody(strName, strPWD);
			String strResponseXML = tryConnect(urlConnection, strXMLBody);
			if (strResponseXML == null) {
				Log.e(TAG, "start(), Error!! failed to tryConnect()...");
			} else {
				// Only a non-null response reaches the parser, and its outcome lands in the static
				// fields instead of a return value.
				parseResponseXML(strResponseXML);

			}
		}
	}

	public static int fnIsSuccess()
	{
		// The status text stays null if fnStart failed or the reply had no status tag with text,
		// and it is passed as is to the inherited check.
		return IsResultSuccess(mServerStatus);
	}

	public static String fneGetServerAreaURL()
	{
		// This is null unless the last fnStart found a servicearea tag with text.
		return mServiceAreaURL;
	}

	/**
	 * private support method
	 */

	private static String generateXMLBody(String strUserID, String strPasswd)
	{
		String sRet = "";
		sRet = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><getservicearea>\n"
				+ "  <userid>%s</userid>\n" + "  <passwd>%s</passwd>\n" + "</getservicearea>\n",
				escapeXml(strUserID), escapeXml(strPasswd));

		return sRet;
	}

	// escapes characters that would otherwise break the XML request body
	private static String escapeXml(String text)
	{
		// Null in gives null out, so the format call still receives an argument.
		if (text == null) {
			return null;
		}
		// The & is replaced first, or the & of each entity added by the later steps would be
		// escaped again; for example a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * private xml parse Method
	 */

	private static void parseResponseXML(String inputXML)
	{
		try {

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// With this feature on, any reply that has a DOCTYPE fails with a SAXException; a
				// parser that lacks the feature goes on with its defaults.
				docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder documentBuilder = docBuilderFactory.newDocumentBuilder();
			// getBytes can throw UnsupportedEncodingException, which is an IOException, so it
			// lands in the last catch.
			Document document = documentBuilder.parse(new ByteArrayInputStream(inputXML.getBytes("UTF-8")));

			// normalize merges adjacent text nodes, so the first child of each property holds its
			// whole text.
			document.getDocumentElement().normalize();
			NodeList elements = getElementsByTag(document, RESPONSE_ELEMENT_TAG_GETSERVICEAREA);
			int iElementLength = elements.getLength();

			if (iElementLength == 0) {
				Log.e(TAG, "parseResponseXML(), no elements for this TAG: " + RESPONSE_ELEMENT_TAG_GETSERVICEAREA);
			} else {
				// Only the first getservicearea element is read, and any later ones are ignored.
				Node node = elements.item(0);
				getProperties(node);
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void getProperties(Node nodeElement)
	{
		NodeList properties = nodeElement.getChildNodes();
		for (int j = 0; j < properties.getLength(); j++) {
			Node property = properties.item(j);
			// Whitespace text between tags and empty elements have no children, so they are
			// skipped here.
			if (property.getFirstChild() == null) {
				continue;
			}
			String name = property.getNodeName();
			// If the first child is an element rather than text, getNodeValue returns null and
			// that null is stored.
			String value = property.getFirstChild().getNodeValue();

			// Names match without regard to case, and a repeated tag overwrites the earlier value,
			// so the last one wins.
			if (name.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STATUS)) {
				mServerStatus = value;
			} else if (name.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_SERVICEAREA)) {
				mServiceAreaURL = value;
			} else if (name.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_TIME)) {
				mPayLoadTimeStamp = value;
			}
		}
	}

}
