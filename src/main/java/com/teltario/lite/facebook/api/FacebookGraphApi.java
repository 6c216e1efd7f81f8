/*
 * Wraps the Facebook SDK for one activity: it sets up the SDK, checks the current access token,
 * posts a photo, uploads a video, lists an album's photos and opens the app-invite dialog. Every
 * Graph call goes through graphRequest, which sends the request with the current token and blocks
 * until the reply arrives. ResponseToString then turns that reply into text. On an error it throws
 * a CloudException whose code is chosen from the error message. On success it returns the "data"
 * value or the whole body. A single shared instance holds the activity used for the SDK context,
 * strings and toasts.
 */
package com.teltario.lite.facebook.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.data.Photo;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.exception.ERROR_CODE;
import com.teltario.lite.facebook.paser.JacksonParserWithGraphApi;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.Utility;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGraphApi {
    /**
     * Parser that turns reply JSON into a single id value or a list of Photo objects.
     */
    JacksonParserWithGraphApi mainJsonParser = new JacksonParserWithGraphApi();
    String              UserId = "LOGOUT";
    Activity mActivity;
    

    /**
     * volatile, so a thread reading instance outside the lock sees the fully built object.
     */
    static private volatile FacebookGraphApi instance = null;

    /**
     * The activity given when the instance is created is kept for the object's lifetime. Once
     * instance is set, later calls return it and ignore their argument.
     */
    public static FacebookGraphApi getInstance(Activity act) {
        if(instance == null) {
            synchronized (FacebookGraphApi.class){
                instance = new FacebookGraphApi(act);
            }
        }
        return instance;
    }

    /**
     * Building the object initializes the SDK at once, so every Graph call made through the
     * instance runs after createSession.
     */
    private FacebookGraphApi(Activity act){
        mActivity   =   act;
        createSession();
    }

    /**
     * The application id is read from the activity and set before sdkInitialize, so initialization
     * runs with that id. Legacy token upgrade is enabled before either step.
     */
    public void createSession(){
        FacebookSdk.setLegacyTokenUpgradeSupported(true);
        FacebookSdk.setApplicationId(FacebookUtils.getAppID(mActivity));
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
    }


    //check permission
    public boolean hasReadPermission(String permission) {
        // True only when a current token exists and its granted permissions contain the given
        // name.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        AccessToken acessToken = accessToken;
        if ((accessToken != null)
                && (acessToken.getPermissions().contains(permission)))
            return true;
        return false;
    }

    /**
     * Same test as hasReadPermission with the name fixed to "publish_actions".
     */
    public boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        AccessToken acessToken = accessToken;
        if ((accessToken != null)
                && (acessToken.getPermissions().contains("publish_actions")))
            return true;
        return false;
    }

    /**
     * Logged in means a current token exists and has not expired. A missing token and an expired
     * one both give false.
     */
    public boolean isLogin() {
        AccessToken acessToken = AccessToken.getCurrentAccessToken();
        boolean bCheckLogin = acessToken != null ? true : false;
        boolean bCheckExpired = acessToken != null?acessToken.isExpired():false;

        if (!bCheckLogin ||bCheckExpired)
            return false;

        return true;
    }
    /**
     * Returns "" when the path is empty or the file can't be decoded as a bitmap. It also returns
     * "" when userId is anything but "me", because only "me" sends the request, to "/me/photos". A
     * JSON parse failure also gives "". Graph errors propagate as CloudException.
     */
    public String postPicture(String PictureMessage,String    ImgPath,String    userId) throws CloudException{
        String retPictureId = "";
        
        if (TextUtils.isEmpty(ImgPath)) {
            return retPictureId;
        }
        Bitmap temp = BitmapFactory.decodeFile(ImgPath);
        if (temp == null)
            return retPictureId;
        
        Bundle params = new Bundle();
        params.putParcelable("picture", temp);
        params.putString("message", PictureMessage);
        try{
            String  retJson;
            if(userId.equals("me")){
                retJson = graphRequest("/"+userId+"/photos", params, HttpMethod.POST);
                retPictureId = mainJsonParser.getKeyValue(new JSONObject(retJson));
            }
            TextUtils.isEmpty(retPictureId);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return retPictureId;
    }

    /**
     * With activity, callbackManager and fbCallBack all set, the callback is registered on a
     * dialog and the invite is then shown. With only activity set, the invite is shown without a
     * callback. With no activity, nothing happens.
     */
    public void appInvites(String appLinkUrl, String imgUrl,CallbackManager callbackManager, FacebookCallback<AppInviteDialog.Result> fbCallBack, Activity activity) {
        if(activity != null && callbackManager != null && fbCallBack != null){
            AppInviteDialog appInviteDialog = new AppInviteDialog(activity);
            appInviteDialog.registerCallback(callbackManager, fbCallBack);
            if (AppInviteDialog.canShow()) {
                startAppInviteDialog(appLinkUrl, imgUrl, activity);
            } else {
                // When the dialog can't be shown yet, the app settings are requested and canShow
                // is checked once more. If it is still false, a network-unavailable toast appears
                // on the stored activity, not on the one passed in.
                Utility.loadAppSettingsAsync(mActivity.getApplicationContext(),
                        FacebookSdk.getApplicationId());
                if (AppInviteDialog.canShow()) {
                    startAppInviteDialog(appLinkUrl, imgUrl, activity);
                } else {
                    Toast.makeText(
                            mActivity, R.string.network_not_available,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }else if(activity != null){
            if (AppInviteDialog.canShow()) {
                startAppInviteDialog(appLinkUrl, imgUrl, activity);
            } else {
                Utility.loadAppSettingsAsync(mActivity.getApplicationContext(),
                        FacebookSdk.getApplicationId());
                if (AppInviteDialog.canShow()) {
                    startAppInviteDialog(appLinkUrl, imgUrl, activity);
                } else {
                    Toast.makeText(
                            mActivity, R.string.network_not_available,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds invite content from the app link and preview image and shows it through the static
     * dialog call on the given activity.
     */
    private void startAppInviteDialog(String appLinkUrl, String imgUrl, Activity activity) {
        AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .setPreviewImageUrl(imgUrl)
                .build();
        AppInviteDialog.show(activity, content);
    }
    /**
     * Path and parameters come from GRAPH_METHOD.PHOTOS for the album id. graphRequest returns the
     * reply's "data" value as text, which is parsed here as an array. A JSON failure leaves the
     * list empty. Graph errors propagate as CloudException.
     */
    public List<Photo> getPhotosFromAid(String aid) throws CloudException{
        List<Photo> ps,retps;
        retps   =   new ArrayList<>();
        try {
            String retJson = graphRequest(GRAPH_METHOD.PHOTOS.getPath(aid), GRAPH_METHOD.PHOTOS.getParams(),
                    HttpMethod.GET);
            ps  =   mainJsonParser.getPhotoDetail(new JSONArray(retJson), true);

            if(ps.size() != 0)
                retps.addAll(ps);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retps; 
    }

    /**
     * Sends the file as a read-only descriptor keyed by its file name, with title and description,
     * as a POST to "/me/videos". Returns the parsed id, or "" when the file is missing, the JSON
     * can't be parsed or no id comes back.
     */
    public String uploadVideo(String dataPath, String title, String message) throws CloudException{
        ParcelFileDescriptor pfd;
        String uploadVideoId = "";
        try {
            File file = new File(dataPath);
            pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            Bundle param = new Bundle(); 
            param.putString("title", title);
            param.putString("description", message);
            param.putParcelable(file.getName(), pfd);
            
            String retJson = graphRequest("/me/videos", param, HttpMethod.POST);
            
            uploadVideoId = mainJsonParser.getKeyValue(new JSONObject(retJson));
            
            if(!TextUtils.isEmpty(uploadVideoId)){
                return uploadVideoId;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    //get Request
    private String graphRequest(String graphPath,Bundle params , HttpMethod httpMethod) throws CloudException,JSONException{
        GraphResponse   rep;
        String                  retJson;
        
        // executeAndWait blocks the calling thread until the response arrives, so callers must not
        // run these methods on the UI thread. The current token is read anew for each request.
        rep = GraphRequest.executeAndWait(
                new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, params, httpMethod));
        retJson = ResponseToString(rep);
        
        return  retJson;
        }

    /**
     * Error text is matched by substring in a fixed order, and the first match sets the code. For
     * example, "Error validating access token: Session has expired at unix time …" gives
     * TOKEN_EXPIRED. For PERMISSION_LESS, the message is replaced with a localized string.
     */
    private String ResponseToString(GraphResponse response) throws CloudException,JSONException{
        GraphResponse   rep = response;
        CloudException e;
        FacebookRequestError error = rep.getError();

        if (error != null) {
            JSONObject j = error.getRequestResultBody();
            if(j == null){
                e = new CloudException();
                e.setCode(ERROR_CODE.UNKNOW_ERROR);
                e.setMessage("unknow error");
                throw e;
            }
            // A result body without an "error" object makes getJSONObject throw JSONException,
            // which reaches the caller.
            JSONObject o = j.getJSONObject("error");
            if(o == null){
                e = new CloudException();
                e.setCode(ERROR_CODE.UNKNOW_ERROR);
                e.setMessage("unknow error");
                throw e;
            }
            if(o.has("message")){
                String  errorMessage    =   o.isNull("message") ? "" : o.getString("message");
                e = new CloudException();
                if(errorMessage.contains("has not authorized application")){
                    e.setCode(ERROR_CODE.UNAUTHORIZATION);
                    e.setMessage(errorMessage);
                    throw e;
                }else  if(errorMessage.contains("The session has been invalidated because the user has changed the password")){
                    e.setCode(ERROR_CODE.PASSWORD_CHANGED);
                    e.setMessage(errorMessage);
                    throw e;
                }else  if(errorMessage.contains("Session has expired at unix time")){
                    e.setCode(ERROR_CODE.TOKEN_EXPIRED);
                    e.setMessage(errorMessage);
                    throw e;
                }else  if(errorMessage.contains("Requires extended permission")){
                    e.setCode(ERROR_CODE.PERMISSION_LESS);
                    e.setMessage(mActivity.getString(R.string.fb_request_error_permissions));
                    throw e;
                } else{
                    e.setCode(ERROR_CODE.UNKNOW_ERROR);
                    e.setMessage(errorMessage);
                    throw e;
                }
            }
        }else {
            // Success case: an object or array under "data" is returned as its JSON text. A body
            // with no "data" key is returned whole.
            if(rep != null){
                JSONObject  o = rep.getJSONObject();
                if(o.has("data")){
                    Object obj = o.get("data");
                    if (obj instanceof JSONObject) {
                        JSONObject ar = o.getJSONObject("data");
                        return  ar.toString();
                    }else if (obj instanceof JSONArray)
                    {
                        JSONArray ar = o.getJSONArray("data");
                        return  ar.toString();
                    }
                }else{
                    return  o.toString();
                }
            }
        }
        // Reached when an error has no "message" field, or when "data" is neither an object nor an
        // array.
        return "";
    }
}
