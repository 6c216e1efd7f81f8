/*
 * Builds a signed HTTPS POST that moves or copies cloud items and hands back the raw response. The
 * constructor has static helpers build the URL and the XML body and passes both to
 * SignedPostRequest. For a move, the URL depends on whether the item is a folder. For a copy, the
 * body depends on whether the user is the admin and on the copy mode string. Callers parse the
 * <status> element of the returned response themselves.
 */
package com.teltario.service.cloudstorage.api2;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class FileMoveCopyRequest extends SignedPostRequest {

    public FileMoveCopyRequest(CloudClient client, String addr, String caller, Boolean isFolder, Boolean isMove, String userId, String fileId, String targetFolderId, String adminUserId, String copyBetweenRootFolder) {
        
        // Both builders are static because they must run before the superclass constructor. A null
        // isFolder or isMove fails here, when it is unboxed to boolean for buildUrl.
        super(client, buildUrl(addr, isFolder, isMove), buildBody(caller, userId, fileId, targetFolderId, isMove, adminUserId, copyBetweenRootFolder));
        if (debug) Log.d(TAG, "run " + TAG);
    }
    
    private static final boolean debug = HcConstants.enabled;
    private static final String TAG = "getAwsUpdateRemote.java";
    
    private static String buildUrl(String addr, boolean isFolder, boolean isMove) {
       
        if (isMove) {
	  
            if (isFolder) {
                if (debug) Log.d(TAG, "https://" + addr + "/folder/move/");
                return ("https" + "://" + addr + "/folder/move/");
            }
            else{
                if (debug) Log.d(TAG, "https://" + addr + "/file/move/");
	        return ("https" + "://" + addr + "/file/move/");
	    }
                
        } else {
            
            if (debug) Log.d(TAG, "https://" + addr + "/file/copy/");
            return ("https" + "://" + addr + "/file/copy/");
        }
    }
    
    @SneakyThrows
    private static HttpEntity buildBody(String caller, String userId, String fileId, String targetFolderId, boolean isMove, String adminUserId, String copyBetweenRootFolder) {
       
        // Stays empty when the user and admin differ and the mode is neither familytosync nor
        // synctofamily, and an empty body is then posted.
        String parameter = "";
        try {
         
	  Log.d(TAG, "adminUserid="+adminUserId+",copyBetweenRootFolder="+copyBetweenRootFolder);
            if (isMove) {
	      
                // A move names a single item, and its id is escaped here, unlike the copy bodies
                // below. isgroupaware is always sent as 1.
                parameter = String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
                + "<move>\n"
                + "  <token>%s</token>\n"
                + "  <userid>%s</userid>\n"
                + "  <id>%s</id>\n"
                + "  <parent>%s</parent>\n"
		+ "  <isgroupaware>%s</isgroupaware>"
                + "</move>\n",
                /* token   */   escapeXml(caller),
                /* userid  */   escapeXml(userId),
                /* file id */   escapeXml(fileId),
                /* to      */   escapeXml(targetFolderId),
		/* isgroupaware */ 	"1"
                );
            }
	    
	    else 
	    {
	      // The provider/receiver form is used only when the user is not the admin and the mode is
	      // not default. TextUtils.equals treats two nulls as equal. copyBetweenRootFolder is
	      // dereferenced only when the ids differ, and a null there then throws.
	      if( (!TextUtils.equals(userId, adminUserId)) && (!copyBetweenRootFolder.equals("default")) )
	      {
		// Copies from the family root into the sync root: the admin is the provider and the
		// calling user is the receiver. fileId goes in unescaped because callers pass a ready-made
		// run of <fileid> elements.
		if(copyBetweenRootFolder.equals("familytosync"))
		{
		  parameter = String.format(
		      "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
		      + "<copy>\n"
		      + "  <token>%s</token>\n"
		      + "  <userid>%s</userid>\n"
		      + "  <provideruserid>%s</provideruserid>\n"		      
		      + "  <parent>%s</parent>\n"
		      + "  %s"
		      + "  <receiveruserid>%s</receiveruserid>\n"
		      + "  <isgroupaware>%s</isgroupaware>"
		      + "</copy>\n",		     
		      /* token   */   escapeXml(caller),
		      /* userid  */   escapeXml(userId),	
		      /* provideruserid */ escapeXml(adminUserId),
		      /* parent   */   escapeXml(targetFolderId),
		      /* fileidlist  */   fileId,
		      /* receiveruserid  */   escapeXml(userId),
		      /* isgroupaware */ 	"1"
		      );		
		}
		else if(copyBetweenRootFolder.equals("synctofamily"))
		{
		  // The reverse direction swaps the roles. For user u and admin a, provideruserid is u and
		  // receiveruserid is a.
		  parameter = String.format(
		      "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
		      + "<copy>\n"
		      + "  <token>%s</token>\n"
		      + "  <userid>%s</userid>\n"
		      + "  <provideruserid>%s</provideruserid>\n"		      
		      + "  <parent>%s</parent>\n"
		      + "  %s"
		      + "  <receiveruserid>%s</receiveruserid>\n"
		      + "  <isgroupaware>%s</isgroupaware>"
		      + "</copy>\n",		     
		      /* token   */   escapeXml(caller),
		      /* userid  */   escapeXml(userId),	
		      /* provideruserid */ escapeXml(userId),
		      /* parent   */   escapeXml(targetFolderId),
		      /* fileidlist  */   fileId,
		      /* receiveruserid  */   escapeXml(adminUserId),
		      /* isgroupaware */ 	"1"
		      );		
		}
	      }	
	      else
	      {
	      // Plain copy, used when the caller is the admin or the mode is default. It has no
	      // provider or receiver fields, only the target parent and the raw file id list.
	      parameter = String.format(
		  "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
		  + "<copy>\n"
		  + "  <token>%s</token>\n"
		  + "  <userid>%s</userid>\n"
		  + "  <parent>%s</parent>\n"
		  + "  %s"
		  + "  <isgroupaware>%s</isgroupaware>"
		  + "</copy>\n",		     
		  /* token   */   escapeXml(caller),
		  /* userid  */   escapeXml(userId),
		  /* parent   */   escapeXml(targetFolderId),
		  /* fileidlist  */   fileId,
		  /* isgroupaware */ 	"1"
		  );
	      }
	      
                
            }
            
            if (debug) Log.d(TAG, parameter);

            // The XML is sent as a UTF-8 string entity, matching the encoding named in the prolog.
            return (new StringEntity(parameter, "UTF-8"));
        }
        catch (java.nio.charset.UnsupportedCharsetException e) {
            throw new HcOperationException(6002,
                "function is unsupported on the device.");
        }
    }
    
    /**
     * Returns the HttpResponse unchanged, so callers can check the HTTP status and read the body
     * XML themselves.
     */
    @Override
    public Object parseResponse(HttpResponse response) {
        return readResponse(response);
    }

    public HttpResponse readResponse(HttpResponse response) {
        return response;
    }
}
