/*
 * Parses XML response text into a DOM Document and reads element text from it, through the single
 * shared INSTANCE. Callers first call parse2 and then pass the returned Document to findElements
 * or getElementText. The debug flag only controls logging when a lookup finds nothing.
 */
package com.teltario.service.cloudstorage.client.util;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.client.HcConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlResponseHandler {
	public static final XmlResponseHandler INSTANCE = new XmlResponseHandler();
	public static final boolean debug = HcConstants.enabled;
	
	private XmlResponseHandler(){
		
	}
	
	/**
	 * Returns null for null or empty input. DOCTYPE declarations are refused where the parser
	 * supports that feature, and setup or parse errors come back as IOException carrying only the
	 * message.
	 */
	public Document parse2(String xml) throws IOException {
		Document doc=null;
		if(xml!=null && !TextUtils.isEmpty(xml)){
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// the platform parser does not support this feature
				}
				DocumentBuilder db = factory.newDocumentBuilder();
			    doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))); 
			    // Merges adjacent text nodes below the root before callers read text from it.
			    doc.getDocumentElement().normalize();
			} catch (ParserConfigurationException e) {
				throw new IOException(e.getLocalizedMessage());
			} catch (SAXException e) {
				throw new IOException(e.getLocalizedMessage());
			}
			
		}
		return doc;
	}
	
	public NodeList findElements(Document doc, String name){
		return doc.getElementsByTagName(name);
	}
	
	/**
	 * @return null, when can't find the target element.
	 */
	public String getElementText(Document doc, String name){
		String value=null;
		NodeList nodeList= doc.getElementsByTagName(name);
		
		if(nodeList.getLength()==0){
			if(debug)Log.d("XmlResponseHandler", "can't find the element named : "+name);
			return null;
		}
		
		// Returns the first non-empty text among all matching elements in document order; if every
		// match is empty, value is reset to null and null is returned.
		for (int i = 0; i< nodeList.getLength(); i++){
			value=nodeList.item(i).getTextContent();
			if(value!=null && !TextUtils.isEmpty(value)){
				break;
			}
			value=null;
		}
		return value;
	}
	
}
