/*
 * Holds the outcome of a token request: the status, the token, and the relay, server and account
 * properties returned with it. parse accepts a reply only when the status is 0 and a non-empty
 * token is present, and only then reads the properties. getApiConfig later copies them into an
 * ApiConfig and can append a forced port to the host values. A reply that cannot be turned into a
 * document returns the shared FAILED instance.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import net.obmevia.aws.api.ApiConfig;

import org.w3c.dom.Document;

public class ObtainTokenResult extends HcRequestResult
{
	/**
	 * This one instance is returned for every unreadable document, so callers can compare by
	 * reference; it holds no token.
	 */
	public final static ObtainTokenResult FAILED = new ObtainTokenResult(999, null, false); // invalid response

	private String mInfoRelay;
	private String mFlieRelay;
	private String mRssRelay;
	private String mContentRelay;
	private String mWebRelay;
	private String mMediaRelay;
	private String mSearchServer;
	private String mJobRelay;
	private String mPackageDispaly;
	private String mCapacity;
	private String mExpireDate;
	private String mToken;
	private String mTeamFolderId;
	private String mDiskFreeSpace;
	private String mAdminAccount;

	// -------------------------------------------------------------------------
	private ObtainTokenResult(int resultCode, String token, boolean isSuccess)
	{
		super(resultCode, isSuccess);
		mToken = token;
	}

	// -------------------------------------------------------------------------
	public static ObtainTokenResult parse(String stringResponse) throws IOException
	{
		// the response carries the token, so its body is not logged
		Log.d("ObtainTokenResult", "ObtainTokenResult parse");
		ObtainTokenResult result;

		Document xmldoc = XmlResponseHandler.INSTANCE.handleResponse(stringResponse);
		if(null != xmldoc)
		{
			int statusCode = 0;

			try
			{
				String status = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "status");
				statusCode = Integer.parseInt(status);
			}
			catch(Exception ex)
			{
				// Any failure to read the status, including a missing or non-numeric value,
				// becomes IOException.
				throw new IOException(ex.getLocalizedMessage());
			}

			String token = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "token");
			// Status 0 with an empty or missing token still counts as a failure; the token is then
			// dropped and no properties are read.
			if(0 == statusCode && null != token && token.length() > 0)
			{
				// success
				result = new ObtainTokenResult(statusCode, token, true);
				result.parseProperties(xmldoc);
			}
			else
				// fail
				result = new ObtainTokenResult(statusCode, null, false);
		}
		else
			result = FAILED;

		return result;
	}

	// -------------------------------------------------------------------------
	private void parseProperties(Document xmldoc)
	{
		// This is called only on success, so every property field of a failed result stays null.
		mInfoRelay = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "inforelay");
		mFlieRelay = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "filerelay");
		mRssRelay = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "rssrelay");
		mContentRelay = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "contentrelay");
		mWebRelay = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "webrelay");
		mMediaRelay = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "mediarelay");
		mSearchServer = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "searchserver");
		mJobRelay = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "jobrelay");
		mPackageDispaly = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "display");
		mCapacity = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "capacity");
		mExpireDate = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "expire");
		mTeamFolderId = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "teamfolderid");
		mDiskFreeSpace = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "diskfreespace");
		mAdminAccount = XmlResponseHandler.INSTANCE.getStringElement(xmldoc, "teamadmin");
	}

	// -------------------------------------------------------------------------
	public ApiConfig getApiConfig(String forcedPort)
	{
		ApiConfig apicfg = new ApiConfig();

		// With forcedPort 8443, webRelay "h" becomes "h:8443" and searchServer is changed the same
		// way. infoRelay "h/p" becomes "h:8443/p" because the port is inserted before every slash,
		// so a value with one slash gets exactly one port.
		if(null != forcedPort && forcedPort.length() > 0) // force to use specified port number
		{
			// The remaining fields are copied unchanged in both branches; only webRelay, infoRelay
			// and searchServer differ.
			apicfg.token = mToken;
			apicfg.webRelay = mWebRelay + ":" + forcedPort;
			apicfg.infoRelay = mInfoRelay.replace("/", ":" + forcedPort + "/");
			apicfg.searchServer = mSearchServer + ":" + forcedPort;
			apicfg.packageDisplay = mPackageDispaly;
			apicfg.capacity = mCapacity;
			apicfg.expireDate = mExpireDate;
			apicfg.teamFolderId = mTeamFolderId;
			apicfg.diskFreeSpace = mDiskFreeSpace;
			apicfg.teamAdmin=mAdminAccount;
		}
		else
		{
			apicfg.token = mToken;
			apicfg.webRelay = mWebRelay;
			apicfg.infoRelay = mInfoRelay;
			apicfg.searchServer = mSearchServer;
			apicfg.packageDisplay = mPackageDispaly;
			apicfg.capacity = mCapacity;
			apicfg.expireDate = mExpireDate;
			apicfg.teamFolderId = mTeamFolderId;
			apicfg.diskFreeSpace = mDiskFreeSpace;
			apicfg.teamAdmin=mAdminAccount;
		}
		// The derived hosts and account values are logged, but the token is not.
		Log.d("ObtainTokenResult","apicfg.webRelay    ="+apicfg.webRelay);
		Log.d("ObtainTokenResult","apicfg.infoRelay   ="+apicfg.infoRelay);
		Log.d("ObtainTokenResult","apicfg.searchServer="+apicfg.searchServer);
		Log.d("ObtainTokenResult","apicfg.teamFolderId="+apicfg.teamFolderId);
		Log.d("ObtainTokenResult","apicfg.diskFreeSpace="+apicfg.diskFreeSpace);
		Log.d("ObtainTokenResult","apicfg.teamAdmin = "+apicfg.teamAdmin);

		return apicfg;
	}
}
