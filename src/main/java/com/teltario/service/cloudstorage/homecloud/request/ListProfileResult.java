/*
 * Parses a profile-list XML reply into a result that holds a status code, a success flag, device
 * nodes and two time strings. parse turns the body into a DOM and reads the numeric status. Only
 * for status 0 does it pass the document to parseProfileList, which fills mDeviceNodes from every
 * profile element. getDeviceNodes then hands out an array copy of that list. A body the handler
 * cannot turn into a document gives a failed result without an exception, while an unreadable
 * status throws IOException.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListProfileResult extends HcRequestResult
{
	private final static boolean DBG = HcConstants.DBG; 

	private String mTime;

	private String mDeviceTicketExpireTime;

	private ArrayList<DeviceNode> mDeviceNodes = new ArrayList<DeviceNode>();

	// -------------------------------------------------------------------------
	public DeviceNode[] getDeviceNodes()
	{
		// The array is sized to the list so toArray fills it in place; an empty list gives a
		// zero-length array, and changing the returned array leaves mDeviceNodes untouched.
		DeviceNode[] nodes = new DeviceNode[mDeviceNodes.size()];
		mDeviceNodes.toArray(nodes);

		return nodes;
	}

	// -------------------------------------------------------------------------
	private ListProfileResult(int resultCode, boolean isSuccess)
	{
		super(resultCode, isSuccess);
	}

	// -------------------------------------------------------------------------
	public static ListProfileResult parse(String responseBody) throws IOException
	{
		ListProfileResult result;

		if(DBG)
			Log.d("ListProfileResult", "responseBody = " + responseBody);

		Document xmldoc = XmlResponseHandler.INSTANCE.handleResponse(responseBody);
		if(null != xmldoc)
		{
			int statusCode = 0;

			try
			{
				String status = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "status");
				// A missing or non-numeric status makes this throw, and it is rethrown as
				// IOException, so callers never get a result with a guessed code.
				statusCode = Integer.parseInt(status);
			}
			catch(Exception ex)
			{
				Log.e("ListProfileResult", ex.toString());
				throw new IOException(ex.getLocalizedMessage());
			}

			if(DBG)
				Log.d("ListProfileResult", "status = " + statusCode);

			if(0 == statusCode) // success
			{
				result = new ListProfileResult(statusCode, true);

				// Profiles are parsed only for status 0, so a failed result always has an empty
				// device list.
				result.parseProfileList(xmldoc);
			}
			else
				// fail
				result = new ListProfileResult(statusCode, false);
		}
		else
			result = new ListProfileResult(10, false); // invalid response

		if(null != result && null != xmldoc)
		{
			// These are read whenever the document parsed, so a failed status still carries the
			// time fields.
			result.mDeviceTicketExpireTime = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "deviceticketexpiretime");
			result.mTime = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "time");
		}

		return result;
	}

	// -------------------------------------------------------------------------
	private void parseProfileList(Document xmldoc)
	{
		// Clearing first keeps a second call from appending duplicate nodes.
		mDeviceNodes.clear();

		NodeList profileNodeList = XmlResponseHandler.INSTANCE.getElementsByTag(xmldoc, "profile");
		for(int i = 0; i < profileNodeList.getLength(); i++)
		{
			Node profileNode = profileNodeList.item(i);
			NodeList childNodes = profileNode.getChildNodes();

			DeviceNode newDeviceNode = new DeviceNode();
			for(int j = 0; j < childNodes.getLength(); ++j)
			{
				Node node = childNodes.item(j);
				// Text and whitespace nodes between elements never have children, so this check
				// skips them as well as empty elements such as an empty devicename.
				if(null != node.getFirstChild()) // not empty node
				{
					String name = node.getNodeName();
					String value = node.getTextContent();

					if(DBG)
						Log.d("ListProfileResult", "name = " + name);
					if(DBG)
						Log.d("ListProfileResult", "value = " + value);

					// Tag names match case-insensitively, and tags not listed below are ignored.
					if(name.equalsIgnoreCase("deviceid"))
						newDeviceNode.addID(value);

					else if(name.equalsIgnoreCase("devicestatus"))
						newDeviceNode.addStatus(value);

					else if(name.equalsIgnoreCase("devicename"))
						newDeviceNode.addName(value);

					else if(name.equalsIgnoreCase("deviceservice"))
						newDeviceNode.addService(value);

					else if(name.equalsIgnoreCase("devicenat"))
						newDeviceNode.addNat(value);

					else if(name.equalsIgnoreCase("devicedesc"))
						newDeviceNode.addDesc(value);

					else if(name.equalsIgnoreCase("deviceip"))
						newDeviceNode.addIp(value);
				}
			}
			// A profile without a non-empty deviceid is dropped, so every stored node has an ID.
			if(null != newDeviceNode.getID() && newDeviceNode.getID().length() > 0)
				mDeviceNodes.add(newDeviceNode);
		}
	}
}
