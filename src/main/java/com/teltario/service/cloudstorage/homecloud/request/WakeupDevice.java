/*
 * Sends a wake-up request from this device to a target device and parses the reply into a
 * WakeupDeviceResult. The short constructor adds the https scheme and fills the customer id,
 * device ticket and device id from the user context. It then defers to the full constructor, which
 * builds the XML body before the base request is made. onReceiveResponse throws IOException for
 * any non-2xx status and otherwise hands the body to WakeupDeviceResult.parse.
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

public class WakeupDevice extends HcAaeRequest<WakeupDeviceResult>
{
	private final static boolean DBG = HcConstants.DBG;

    private String mCusId;
    private String mDeviceTicket;
    private String mDeviceId;
    private String mToDeviceId;

    // -------------------------------------------------------------------------
	public WakeupDevice(UserContext userContext, final String serviceUrl, final String cusid, final String deviceticket, final String deviceid, final String todeviceid) throws HcOperationException
	{
        // Unlike the short form, serviceUrl here must already include its scheme, since only the
        // path is appended.
        super(userContext, serviceUrl + "/aae/wakeupdevice", createRequestbody(cusid, deviceticket, deviceid, todeviceid));

        mCusId        = cusid;
        mDeviceTicket = deviceticket;
        mDeviceId     = deviceid;
        mToDeviceId   = todeviceid;
	}

	// -------------------------------------------------------------------------
	public WakeupDevice(UserContext userContext, final String url, final String todeviceid) throws HcOperationException
	{
        // The arguments follow the full constructor's order: customer id, device ticket, then
        // device id.
        this(userContext, "https://" + url, userContext.getCusId(), userContext.getDeviceTicket(), userContext.getDeviceId(), todeviceid);
	}

	// -------------------------------------------------------------------------
	private static HttpEntity createRequestbody(String cusid, String deviceticket, String deviceid, String todeviceid) throws HcOperationException
	{
		try
		{
			// The format arguments follow the element order of the template, with the device id
			// before the device ticket, which differs from the parameter order; keep the two in
			// step when editing.
			String requestBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
					+ "<wakeupdevice >\n" 
			        + "  <cusid>%s</cusid>\n" 
					+ "  <deviceid>%s</deviceid>\n" 
			        + "  <deviceticket>%s</deviceticket>\n"
                    + "  <todeviceid>%s</todeviceid>\n"
					+ "</wakeupdevice >\n", cusid, deviceid, deviceticket, todeviceid);

			// the body carries the device ticket, so only the target device is logged
			Log.d("WakeupDevice", "requestBody created for todeviceid=" + todeviceid);

			return new StringEntity(requestBody, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new HcOperationException(6002, "function is unsupported on the device.");
		}
	}

	// -------------------------------------------------------------------------
	@Override
	protected WakeupDeviceResult onReceiveResponse(HttpResponse httpResponse)
			throws IOException
	{
		HttpEntity entity = httpResponse.getEntity();
		StatusLine statusLine = httpResponse.getStatusLine();
		String responseBody = EntityUtils.toString(entity);

		// This is logged on every call, not only when DBG is set.
		Log.d("WakeupDevice", "responseBody=" + responseBody);

		boolean is2xx = statusLine.getStatusCode() / 100 == 2;

		if(!is2xx)
		{
			if(DBG) Log.e("WakeupDevice", "getStatusCode() = " + statusLine.getStatusCode());
			throw new IOException(responseBody);
		}

		return WakeupDeviceResult.parse(responseBody);
	}
}
