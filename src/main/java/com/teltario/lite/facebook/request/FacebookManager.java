package com.teltario.lite.facebook.request;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.lite.facebook.StringResources;
import com.teltario.lite.facebook.upload.ImageUpload;
import com.teltario.lite.facebook.util.CommonUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage Facebook request, and it will help extract data from Facebook server.
 */
public class FacebookManager {
	/**
	 * volatile is required by the double-checked locking in getInstance; without it another thread
	 * could see a partly constructed manager.
	 */
	private static volatile FacebookManager instance;

	com.teltario.lite.facebook.parser.GraphParser parser = new com.teltario.lite.facebook.parser.GraphParser();
	String loginState = "LOGOUT";
	Activity activity;
	
	private FacebookManager(Activity activity) {
		this.activity = activity;
		initFacebookSdk();
	}

	/**
	 * get the instance of FacebookManager, creating it (and initializing the
	 * Facebook SDK) on first use.
	 * 
	 * @return The instance of {@link FacebookManager}
	 */
	public static FacebookManager getInstance(Activity activity) {
		// Only the first caller's Activity is kept. Later calls return the same manager, ignore
		// their argument and do not initialize the SDK again.
		if (instance == null) {
			synchronized (FacebookManager.class) {
				if (instance == null) {
					instance = new FacebookManager(activity);
				}
			}
		}
		return instance;
	}

	/**
	 * FacebookException is thrown here without being declared, so it is unchecked and passes
	 * straight through the JSONException catches in the callers below.
	 */
	private String parseResponse(GraphResponse response) throws JSONException {
		FacebookRequestError error = response.getError();
		JSONObject object;
		if (error != null) {
			object = error.getRequestResultBody();
			if (null == object)
				throw genException(com.teltario.lite.facebook.error.FacebookError.UNKNOW_ERROR,
						"unknow error");
			JSONObject errorObj = object.getJSONObject("error");
			if (errorObj == null)
				throw genException(com.teltario.lite.facebook.error.FacebookError.UNKNOW_ERROR,
						"unknow error");

			// An error without a "message" key throws nothing and falls through to return "".
			if (errorObj.has("message")) {
				String errorMsg;
				if (errorObj.isNull("message")) {
					errorMsg = "";
				} else {
					errorMsg = errorObj.getString("message");
				}

				com.teltario.lite.facebook.error.FacebookException e = new com.teltario.lite.facebook.error.FacebookException();
				// Substrings are tested in this order and the first match sets the type; anything
				// unmatched becomes UNKNOW_ERROR with the server text.
				if (errorMsg
						.contains("has not authorized application")) {
					e.setError(com.teltario.lite.facebook.error.FacebookError.UNAUTHORIZATION);
					e.setMessage(errorMsg);
					throw e;
				} else if (errorMsg
						.contains("The session has been invalidated because the user has changed the password")) {
					e.setError(com.teltario.lite.facebook.error.FacebookError.PASSWORD_CHANGED);
					e.setMessage(errorMsg);
					throw e;
				} else if (errorMsg
						.contains("Session has expired at unix time")) {
					e.setError(com.teltario.lite.facebook.error.FacebookError.TOKEN_EXPIRED);
					e.setMessage(errorMsg);
					throw e;
				} else if (errorMsg.contains("Requires extended permission")) {
					e.setError(com.teltario.lite.facebook.error.FacebookError.PERMISSION_LESS);
					e.setMessage(activity.getString(StringResources.fb_request_error_permissions));
					throw e;
				}

				e.setError(com.teltario.lite.facebook.error.FacebookError.UNKNOW_ERROR);
				e.setMessage(errorMsg);
				throw e;
			}
		} else if (response != null) {
			JSONObject result = response.getJSONObject();
			// Example: {"id":"42"} has no "data" and comes back whole; {"data":[{...}]} comes back
			// as just the array text.
			if (!result.has("data")) {
				// return origin content if does not have "data" node
				return result.toString();
			}

			Object data = result.get("data");
			if (data instanceof JSONObject) {
				object = result.getJSONObject("data");
				return object.toString();
			} else if (data instanceof JSONArray) {
				return result.getJSONArray("data").toString();
			}
		}

		// Also reached when "data" is neither object nor array. Callers then parse "", which makes
		// org.json throw JSONException.
		return "";
	}

	private com.teltario.lite.facebook.error.FacebookException genException(com.teltario.lite.facebook.error.FacebookError type,
			String msg) {
		com.teltario.lite.facebook.error.FacebookException e = new com.teltario.lite.facebook.error.FacebookException();
		e.setError(type);
		e.setMessage(msg);
		return e;
	}

	/**
	 * executeAndWait blocks until the server answers, so call this only off the main thread, as
	 * PhotosFetchTask does.
	 */
	private String executeRequest(String path, Bundle params, HttpMethod method) throws JSONException {
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), path,
				params, method);

		GraphResponse response = GraphRequest.executeAndWait(request);
		return parseResponse(response);
	}

	private void shareLink(String url, String text, Activity activity) {
		ShareDialog.show(activity, linkContent(url, text));
	}

	private static ShareLinkContent linkContent(String url, String text) {
		return new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).setQuote(text).build();
	}
	
	/**
	 * Post photo
	 *
	 * @param description
	 *            the text will show on the post
	 * @param photoPath
	 *            the local photo path
	 * @param targetId
	 *            the target user ID; only 'me' (the current user) is posted
	 * @return the photo post ID
	 */
	public String postPhoto(String description, String photoPath,
			String targetId) {
		// Returns "" when the path is empty, the file does not decode, targetId is not "me", or
		// the reply does not parse. A null targetId throws.
		String photoId = "";

		if (!TextUtils.isEmpty(photoPath)) {
			Bitmap bitmap;
			// The whole image is decoded into memory before sending; null means the file could not
			// be decoded.
			bitmap = BitmapFactory.decodeFile(photoPath);

			if (bitmap == null)
				return photoId;

			Bundle params = new Bundle();
			params.putParcelable("picture", bitmap);
			params.putString("message", description);
			try {
				// Any other target skips the request and leaves photoId empty.
				if (targetId.equals("me")) {
					String result = executeRequest("/" + targetId + "/photos",
							params, HttpMethod.POST);
					photoId = parser.parseId(new JSONObject(result));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return photoId;
	}


	public void initFacebookSdk() {
		FacebookSdk.setLegacyTokenUpgradeSupported(true);
        FacebookSdk.setApplicationId(CommonUtils.getFacebookAppId(activity));
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
	}

	/**
	 * Show the share dialog for the given texts
	 *
	 * @param title
	 *            first text of the shared content
	 * @param messenger
	 *            second text of the shared content
	 * @param content
	 *            callback manager the dialog registers its callback with
	 * @param callback
	 *            callback for the dialog result
	 */
	public void shareContent(final String title, final String messenger,
			CallbackManager content,
			FacebookCallback<Sharer.Result> callback,
			Activity activity) {
		// Both inner branches share only when ShareDialog.canShow passes, checking once more after
		// loadAppSettingsAsync and otherwise showing a toast. They differ only in registering the callback, which needs
		// activity, content and callback all non-null.
		if (null != activity){
	        if((activity != null) && (content != null) && (callback != null)) {
	            ShareDialog shareDialog = new ShareDialog(activity);
	            shareDialog.registerCallback(content, callback);
	            if (ShareDialog.canShow(ShareLinkContent.class)){
	        		shareDialog.show(linkContent(title, messenger));
	        	} else {
	        	    // The toast uses the manager's stored activity, not the one passed in.
	        	    FetchedAppSettingsManager.loadAppSettingsAsync();
	        	    if (ShareDialog.canShow(ShareLinkContent.class)){
	        			shareDialog.show(linkContent(title, messenger));
	        	    } else {
	        	    	// show network not available message
	        			Toast.makeText(this.activity, StringResources.network_not_available, Toast.LENGTH_SHORT).show();
	        	    }
	        	}
	        } else {
	        	if (ShareDialog.canShow(ShareLinkContent.class)){
	        		shareLink(title, messenger, activity);
	        	} else {
	        	    FetchedAppSettingsManager.loadAppSettingsAsync();
	        	    if (ShareDialog.canShow(ShareLinkContent.class)){
	        			shareLink(title, messenger, activity);
	        	    } else {
	        	    	// show network not available message
		    			Toast.makeText(this.activity, StringResources.network_not_available, Toast.LENGTH_SHORT).show();
	        	    }
	        	}
	        }
		}
	}

	/**
	 * has permission or not
	 *
	 * @param permission
	 *            the permission which you want to check
	 * @return true if has the permission
	 */
	public boolean hasPermission(String permission) {
	    AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    // Always false when there is no token, whatever permission is asked.
	    boolean permissionAllowed = accessToken != null && accessToken.getPermissions().contains(permission) ? true : false;

	    return permissionAllowed;
	}

	/**
	 * has publish permission or not
	 *
	 * @return true if has the permission
	 */
	public boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Same check as hasPermission("publish_actions").
		boolean isPermitted = accessToken != null && accessToken.getPermissions().contains("publish_actions") ? true : false;

		return isPermitted;
	}

	public boolean isTokenValid() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		boolean accessTokenNoNull = accessToken != null ? true : false;
		boolean tokenIsValid = accessToken != null ? accessToken.isExpired() : false;
		// True only when a token exists and isExpired() returns false; with no token the result is false.
		return accessTokenNoNull && !tokenIsValid;
	}

	/**
	 * local video upload to user's facebook page
	 * 
	 * @param path
	 *            the local video path
	 * @param title
	 *            the video title (not sent)
	 * @param description
	 *            the video description
	 * @return the video ID, or an empty string on failure
	 */
	public String uploadVideo(String path, String title, String description) {
		String videoId = "";
		try {
			// A null path throws NullPointerException here; a missing file is caught and yields
			// "".
			File file = new File(path);
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY);

			Bundle params = new Bundle();
			params.putString("description", description);
			// The descriptor is sent under the file's own name as its key; title is never added to
			// params.
			params.putParcelable(file.getName(), pfd);

            String result = executeRequest("/me/videos", params, HttpMethod.POST);
            videoId = parser.parseId(new JSONObject(result));

			// An empty ID counts as failure and falls through to return "".
			if (!TextUtils.isEmpty(videoId)) {
				return videoId;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * fetch photos of the given id
	 *
	 * @return the list of photos
	 */
	public List<ImageUpload> fetchPhotos(String id) {
		// Never returns null; parse failures leave the list empty. Example: a reply with no "data"
		// array comes back as object text, new JSONArray rejects it, and the empty list is
		// returned. FacebookException still reaches the caller.
		List<ImageUpload> resultList = new ArrayList<ImageUpload>();
		
		try {
			String result = executeRequest(GraphEdge.PHOTOS.formatPath(id),
					GraphEdge.PHOTOS.getParams(), HttpMethod.GET);
			List<ImageUpload> list = parser.parseMediaList(
					new JSONArray(result), true);
			if (list.size() != 0)
				resultList.addAll(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultList;
	}
}
