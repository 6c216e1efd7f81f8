/*
 * Runs the same request cycle as AAERegisteService against the same endpoint, but keeps its own
 * four static result fields. fnStart clears them, form-encodes the caller's map, sends it through
 * the inherited helpers and parses the first WSResult element of the reply. fnIsSuccess and
 * fneGetLoginStatusDesc read the stored result afterwards, so fnStart must run first. Each failure
 * is silent: a null connection, a null response or a parse error only leaves the fields null or
 * prints a stack trace.
 */
package com.teltario.service.asuscloud.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ASUSAccountLoginService extends AAEHttp
{
	/**
	 * These hold the last reply's WSResult values and are shared by every caller, because they are
	 * static.
	 */
	private static String mLoginStatus = null;
	private static String mLoginStatusDesc = null;
	private static String mLoginReturnDataType = null;
	private static String mLoginReturnData = null;

	private static void clearData()
	{
		mLoginStatus = null;
		mLoginStatusDesc = null;
		mLoginReturnDataType = null;
		mLoginReturnData = null;
	}

	/**
	 * public buss method
	 * 
	 * @param params
	 */

	public static void fnStart(Map<String, String> params)
	{
		// Clearing first means stale values from an earlier call never survive a failed one.
		clearData();
		HttpURLConnection urlConnection = (HttpURLConnection) getHttpClient("https://account.vendor.example",
				"/ws/awscusinfo.asmx/call");
		if (urlConnection != null) {
			String strXMLBody = generateParams(params);
			String strResponseXML = tryConnect(urlConnection, strXMLBody);

			if (strResponseXML != null) {
				parseResponseXML(strResponseXML);
			}
		}
	}

	public static int fnIsSuccess()
	{
		// ResultCode text, or null after a failure, is passed to the inherited success check.
		return IsResultSuccess(mLoginStatus);
	}

	public static String fneGetLoginStatusDesc()
	{
		return mLoginStatusDesc;
	}

	/**
	 * private support method
	 */

	private static String generateParams(Map<String, String> params)
	{
		// Builds &key=value pairs in the map's keySet order, with only the values URL-encoded; for
		// example, {user=a b} gives &user=a+b.
		StringBuffer param = new StringBuffer();
		for (String key : params.keySet()) {
			param.append("&");
			String value = params.get(key);
			try {
				// A null value skips encoding, and StringBuffer.append writes it as the text null,
				// so {id=null} yields &id=null.
				if (value != null) {
					value = URLEncoder.encode(value, "UTF-8");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			param.append(key).append("=").append(value);
		}
		return param.toString();
	}

	/**
	 * private xml parse Method
	 */

	private static void parseResponseXML(String inputXML)
	{
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// With this feature on, a reply that has a DOCTYPE fails with a SAXException; a
				// parser without it keeps its defaults.
				docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder documentBuilder = docBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new ByteArrayInputStream(inputXML.getBytes("UTF-8")));
			// normalize merges adjacent text nodes, so each property's first child carries its
			// full text.
			document.getDocumentElement().normalize();
			NodeList elements = getElementsByTag(document, RESPONSE_REGIST_TAG_WSRESULT);
			int iElementLength = elements.getLength();

			// Only the first WSResult element is read, and a reply without one leaves the fields
			// null.
			if (iElementLength != 0) {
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
			// Whitespace text and empty elements have no first child, so they are skipped.
			if (property.getFirstChild() == null) {
				continue;
			}
			String name = property.getNodeName();
			String value = property.getFirstChild().getNodeValue();

			// Tags match without regard to case, and a repeated tag replaces the earlier value.
			if (name.equalsIgnoreCase(RESPONSE_REGIST_TAG_RESULTCODE)) {
				mLoginStatus = value;
			} else if (name.equalsIgnoreCase(RESPONSE_REGIST_TAG_RESULTDESC)) {
				mLoginStatusDesc = value;
			} else if (name.equalsIgnoreCase(RESPONSE_REGIST_TAG_RETURNDATATYPE)) {
				mLoginReturnDataType = value;
			} else if (name.equalsIgnoreCase(RESPONSE_REGIST_TAG_RETURNDATA)) {
				mLoginReturnData = value;
			}
		}
	}

}
