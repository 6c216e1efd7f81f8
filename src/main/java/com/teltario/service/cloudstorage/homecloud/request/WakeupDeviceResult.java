/*
 * Parses a wake-up reply into a status code, a success flag, an error description and a time; only
 * status 0 counts as success.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import org.w3c.dom.Document;

public class WakeupDeviceResult extends HcRequestResult
{
	private String mErrorDesc;
	private String mTime;

	// -------------------------------------------------------------------------
	private WakeupDeviceResult(int resultCode, boolean isSuccess)
	{
		super(resultCode, isSuccess);
	}

	// -------------------------------------------------------------------------
	public static WakeupDeviceResult parse(String responseBody) throws IOException
	{
		WakeupDeviceResult result;

        // parse responseBody

		Document xmldoc = XmlResponseHandler.INSTANCE.handleResponse(responseBody);
		if(null != xmldoc)
		{
			int statusCode = 0;

			try
			{
				String status = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "status");
				// A missing or non-numeric status ends in IOException rather than a result.
				statusCode = Integer.parseInt(status);
			}
			catch(Exception ex)
			{
				throw new IOException(ex.getLocalizedMessage());
			}

			if(0 == statusCode) // success
				result = new WakeupDeviceResult(statusCode, true);
			else
				// fail
				result = new WakeupDeviceResult(statusCode, false);
		}
		else
			result = new WakeupDeviceResult(10, false); // invalid response

		// errordesc and time are read for successes and failures alike whenever the document
		// parsed; otherwise they stay null.
		if(null != result && null != xmldoc)
		{
			result.mErrorDesc  = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "errordesc");
			result.mTime       = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "time");
		}

		return result;
	}
}
