/*
 * Builds the POST that exchanges a user id and access code for a token at a given host, and turns
 * the reply into an ObtainTokenResult. The constructor builds the URL and an escaped XML body
 * before it calls the base request. onReceiveResponse rejects any non-2xx reply and otherwise
 * hands parsing to ObtainTokenResult.parse.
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

public class ObtainToken extends HcAwsRequest<ObtainTokenResult>
{
	private final static boolean DBG   = HcConstants.DBG;
	private String mUserId;
	private String mDeviceId;
	private String mAccessCode;

	public ObtainToken(UserContext userContext, String userId, String deviceId, String ip, String accesscode)
			throws HcOperationException
	{
		super(userContext, createUrl(ip), createRequestbody(userId, accesscode));
		mUserId     = userId;
		mDeviceId   = deviceId;
		mAccessCode = accesscode;
	}

	@Override
	protected ObtainTokenResult onReceiveResponse(HttpResponse httpResponse)
			throws IOException
	{
		HttpEntity entity       = httpResponse.getEntity();
		StatusLine statusLine   = httpResponse.getStatusLine();
		String     responseBody = EntityUtils.toString(entity);
		
		// Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 302 gives
		// 3 and throws with the body as the message.
		boolean    is2xx        = statusLine.getStatusCode() / 100 == 2;

		if(!is2xx)
		{
			if(DBG) Log.e("ObtainToken", "getStatusCode() = "
					+ statusLine.getStatusCode());
			throw new IOException(responseBody);
		}

		return ObtainTokenResult.parse(responseBody);
	}

	/**
	 * isverbos is fixed to 1 in every request, and an encoding failure surfaces as
	 * HcOperationException rather than IOException.
	 */
	private static HttpEntity createRequestbody(String userId, String accesscode) throws HcOperationException
	{
		try
		{
			// userId and accesscode are XML-escaped before they are inserted.
			String requestBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
					"<obtaintoken>\n" +
					"  <userid>%s</userid>\n" +
					"  <accesscode>%s</accesscode>\n" +
				    "  <isverbos>%s</isverbos>\n" +
					"</obtaintoken>\n",
					escapeXml(userId), escapeXml(accesscode), "1");
			
			// the body carries the access code, so only the user id is logged
			Log.d("ObtainToken", "requestBody created for userid=" + userId);

			return new StringEntity(requestBody, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new HcOperationException(6002, "function is unsupported on the device.");
		}
	}

	private static String escapeXml(String s)
	{
		if(s == null) return null;
		// The ampersand must be replaced first, or the entities produced by the later replacements
		// would be escaped a second time. A null input stays null, and String.format writes it as
		// the text null.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	protected static String createUrl(String host)
	{
		Log.d("ObtainToken","createUrl host="+host);
		// The host is used as given, so it may carry a port, and the path always ends with a
		// slash.
		return "https://" + host + "/sg/member/obtaintoken/";
	}
}
