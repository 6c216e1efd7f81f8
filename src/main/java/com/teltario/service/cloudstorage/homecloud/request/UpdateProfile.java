/*
 * Sends the device's NAT type and a fixed device status to the profile service and returns the raw
 * reply body. The URL and XML body are built before the base request is constructed, with the
 * customer id, device id and device ticket taken from the user context. A non-2xx reply throws
 * IOException carrying the body.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class UpdateProfile extends HcAaeRequest<String>
{
	private final static boolean DBG = HcConstants.DBG;

	// -------------------------------------------------------------------------
	public UpdateProfile(UserContext userContext, String url, String strNATtype) throws HcOperationException
	{
		super(userContext, "https://" + url + "/aae/updateprofile", createRequestbody(
				userContext, strNATtype));
	}

	// -------------------------------------------------------------------------
	private static HttpEntity createRequestbody(UserContext userContext, String stunType) throws HcOperationException
	{
		try
		{
			// stunType becomes the nattype value of a small JSON object inside the devicenat
			// element, and devicestatus is always 2.
			String requestBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
					+ "<updateprofile>\n" + "  <cusid>%s</cusid>\n" + "  <deviceid>%s</deviceid>\n" + "  <deviceticket>%s</deviceticket>\n"
					+ "    <profile> \n"
					+ "        <devicenat>{ \"nattype\" : \"%s\"}</devicenat> \n"
					+ "        <devicestatus>2</devicestatus> \n"
					+ "    </profile> \n" + "</updateprofile>\n", userContext.getCusId(), userContext.getDeviceId(),
					userContext.getDeviceTicket(), stunType);

			if(DBG) Log.d("UpdateProfile", "requestBody=" + requestBody);

			return new StringEntity(requestBody, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new HcOperationException(6002, "function is unsupported on the device.");
		}
	}

	@Override
	protected String onReceiveResponse(HttpResponse httpResponse)
			throws IOException
	{
		HttpEntity entity = httpResponse.getEntity();
		StatusLine statusLine = httpResponse.getStatusLine();
		String responseBody = EntityUtils.toString(entity);

		if(DBG) Log.d("UpdateProfile", "responseBody=" + responseBody);

		// Only 2xx codes pass. The body is returned unparsed, so the caller must read any status
		// inside it.
		boolean is2xx = statusLine.getStatusCode() / 100 == 2;

		if(!is2xx)
		{
			if(DBG) Log.e("UpdateProfile", "getStatusCode() = " + statusLine.getStatusCode());
			throw new IOException(responseBody);
		}

		return responseBody;
	}
}
