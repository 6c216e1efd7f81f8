/*
 * Calls a JSON-over-HTTPS photo service to list albums and media, download thumbnails, find media
 * sizes and details, read storage usage, create albums and add media to them. Each method turns
 * the reply into the app's FileResult, ListResult, StorageResult or StatusResult. Every request
 * method builds its URI or form body on the host read once in the constructor and sends a Bearer
 * header made from the token last given to setAccessToken. It opens a fresh CloudHttpClient and
 * shuts it down in a finally block. HTTP 200 bodies are parsed through ApiResponse.fromJson and
 * judged by their stat field; service codes go through toErrorCode and non-200 statuses through
 * toErrorCodeFromHttp. Exceptions raised inside a request become status results instead of
 * propagating.
 */
package com.teltario.service.cloudstorage.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.api.result.FileResult;
import com.teltario.service.cloudstorage.api.result.ListResult;
import com.teltario.service.cloudstorage.api.result.StatusResult;
import com.teltario.service.cloudstorage.api.result.StorageResult;
import com.teltario.service.cloudstorage.auCloud.multipart.MultipartResponse;
import com.teltario.service.cloudstorage.auCloud.multipart.Part;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import com.teltario.service.cloudstorage.fileops.CloudHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the fixed host and log tag, the only mutable field is the access token. One instance
 * therefore serves many calls, each over its own short-lived CloudHttpClient, and nothing from one
 * call is kept for the next.
 */
public class AuPhotoApiClient {
	/**
	 * Used by the Log.d calls in getStorageUsage, getMediaSize, addMediaToAlbum and createAlbum,
	 * and by a few DebugLog lines. The other methods log under their own fixed tags.
	 */
	private String logTag = "AuCloudClient";
	private final String host;
	/**
	 * Null until setAccessToken is called. Java string concatenation then puts the literal text
	 * "Bearer null" into the Authorization header, so the token has to be set before any request
	 * method runs.
	 */
	private String accessToken;
	
	public AuPhotoApiClient(){
	    // The system property "aucloud.api.server" is read only here. Changing the property later
	    // does not affect an instance that already exists.
	    host = System.getProperty("aucloud.api.server", "au-cloud-api.auone.jp");
	}
	
	

	/**
	 * Maps the numeric code from a failed JSON reply onto the app's status codes. Several service
	 * codes share one result: 101, 102, 103, 104 and 1101 all give 6007, and 701, 702, 801, 901
	 * and 1100 all give 205. Any code not listed, 1901 included, gives 999.
	 */
	private static int toErrorCode(int errorCode) {
		switch (errorCode) {
		case 102:
		case 104:
		case 1101:
		case 101:
		case 103:
			return 6007;
		case 201:
		case 204:
			return 2;
		case 701:
		case 702:
		case 801:
		case 901:
		case 1100:
			return 205;
		// 1001 is the only service code that yields 5. That is the same value toErrorCodeFromHttp
		// returns for any HTTP 4xx status, so callers see one code for both cases.
		case 1001:
			return 5;
		case 1102:
			return 108;
		case 1901:
			return 999;
		default:
			return 999;
		}
	}

	/**
	 * Maps a non-200 HTTP status into three bands. 400 to 499 give 5. The second test amounts to
	 * "below 500", and since 4xx has already returned, it catches everything under 400. 500 and
	 * above give 205. Traced: 404 gives 5, 304 gives 999, 500 gives 205 and 503 gives 205.
	 */
	private static int toErrorCodeFromHttp(int errorCode) {
		if ((errorCode > 399) && (errorCode < 500)) {
			return 5;
		}
		if ((errorCode <= 500) && (errorCode != 500)) {
			return 999;
		}
		return 205;
	}

	/**
	 * Downloads a thumbnail for one media id and returns it as a Bitmap on a FileObj carrying the
	 * requested id. Success needs a multipart/mixed reply containing an image/jpeg part. A JSON
	 * part before that image is checked for a service error, and a plain JSON reply can only
	 * produce an error. Every other outcome ends in the status 999 result after the try block.
	 */
	public FileResult getThumbnail(String mediaId, String size) {
		int statusCode = 0;
		DebugLog.logVerbose("AuGetThumbnail", "-----------get thumbnail---------");
		DebugLog.logVerbose("AuGetThumbnail", "-----------mediaId: " + mediaId + "---------");
		DebugLog.logVerbose("AuGetThumbnail", "-----------thumbSize: " + size + "---------");
		// Any other size string is sent exactly as given in the thumb_size parameter.
		if (size == null) {
			size = "small";
		} else if (size.equals("media item")) {
			size = "medium";
		}
		// mediaId and size are concatenated without URL encoding, so they must already be valid
		// query-string text.
		String requestUri = "https://" + this.host + "/v1/service?method=auone.photoapi.media.download&format=json&media_id="
				+ mediaId + "&thumb_size=" + size;
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		// A new client is created per call. The finally block calls shutdown2 on it on every path,
		// including the early returns inside the try.
		CloudHttpClient httpClient = new CloudHttpClient();
		try {
			HttpResponse httpResponse = httpClient.get(requestUri, propertyMap);
			statusCode = httpResponse.getStatusLine().getStatusCode();

			// Only HTTP 200 reaches body parsing. Any other status goes straight to
			// toErrorCodeFromHttp in the else branch.
			if (statusCode == 200) {
				DebugLog.logVerbose("AuGetThumbnail", "http response is 200");
				
				// The Content-Type value picks the parsing path. A 200 reply whose type is neither
				// multipart/mixed nor application/json falls through to the 999 result after the
				// try.
				String contentTypeValueString = httpResponse.getEntity().getContentType().getValue();
				
				if(contentTypeValueString.contains("multipart/mixed")) {
					Log.d("AuGetThumbnail", "contentTypeValueString: " + contentTypeValueString);
					// Takes everything after "boundary=" as the boundary, so "multipart/mixed;
					// boundary=xyz \t" yields "xyz \t" before the stripping loop. If "boundary="
					// is absent, indexOf returns -1, and the cut starts at index 8 of the header
					// value (-1 plus the nine characters of "boundary=").
					String boundaryString = contentTypeValueString.substring(contentTypeValueString.indexOf("boundary=") + "boundary=".length());
					Log.d("AuGetThumbnail", "boundaryString: " + boundaryString);
					
					// strip trailing spaces and tabs from the boundary
					int i;
					for (i = boundaryString.length() - 1; i >= 0 && (boundaryString.charAt(i) == ' ' || boundaryString.charAt(i) == '\t'); i--) {
					}

					// i ends at the index of the last non-blank character, or at -1 when the
					// boundary is all blanks. i + 1 is therefore the trimmed length. For "xyz \t"
					// (length 5) the loop stops at i = 2 and the substring is "xyz"; an all-blank
					// boundary becomes the empty string.
					String subString = boundaryString.substring(0, i + 1);
					Log.d("AuGetThumbnail", "subString: " + subString + "; length: " + subString.length());
					// The reader consumes the entity stream and splits it on the trimmed boundary.
					// Parts are then fetched by index from 0 up to getCount() - 1.
					MultipartResponse mpReader = new MultipartResponse(httpResponse.getEntity().getContent(), subString);
					
					if(mpReader == null) {
						DebugLog.logVerbose("AuGetThumbnail", "multipart is null ");
					}
					
					int count = mpReader.getCount();
					DebugLog.logVerbose("AuGetThumbnail", "response multipart count: " + count);
					// Parts are handled in order, and the first image/jpeg part ends the method. A
					// JSON part therefore only has an effect if it comes before the image and
					// reports a failure.
					for (int index = 0; index < count; index++) {
						Part part = mpReader.getBodyPart(index);
						String type = part.getContentType();
						
						DebugLog.logVerbose("AuGetThumbnail", "index: " + index + "; contentType: " + type);

						// The JSON part is read whole and parsed like the list replies. A failing
						// stat returns the mapped service error, while "ok" only logs the listed
						// media and lets the loop go on to the image check and the next part.
						if(type.contains("application/json")) {
							DebugLog.logVerbose("AuGetThumbnail", "parse content with content type: application/json ");
							
							InputStream is = part.getContentStream();
							if (is == null) {
								statusCode = 999;
								StatusResult result = new StatusResult(statusCode, "response is null");
								DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, inputstream is null");

								return new FileResult(result, null);
							}
							
							ByteArrayOutputStream responseString = new ByteArrayOutputStream();
							byte[] bufferArray = new byte[4096];
							int nsize;

							while ((nsize = is.read(bufferArray)) != -1) {
								responseString.write(bufferArray, 0, nsize);
							}

							if (is != null) {
								is.close();
							}

							String returnString = responseString.toString();
							DebugLog.logVerbose("AuGetThumbnail", "response: " + returnString);

							JSONObject jsonData = new JSONObject(returnString);
							
							ApiResponse apiRes = ApiResponse.fromJson(jsonData);
							String reponseStatus = apiRes.getStat();
							// Any stat other than exactly "ok" counts as a failure here. The
							// plain-JSON branch further down reacts only to "fail".
							if (!reponseStatus.equals("ok")) {
								int errorCode = apiRes.getCode();
								String errorMessage = apiRes.getMessage();
								int err = toErrorCode(errorCode);
								StatusResult result = new StatusResult(err,
										errorMessage);
								DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, error code: "
										+ errorCode + "; error message: "
										+ errorMessage);
								return new FileResult(result, null);

							}
							StatusResult statusResult = new StatusResult(0, "");
							AlbumListing albumList = apiRes.getResponse();
							DebugLog.logVerbose("AuGetThumbnail", "media account: " + albumList.getMediaCount());
							MediaItem[] mediaList = albumList.getMedia();
							MsgObj.FileObj[] mediaFileObjs = null;
							if ((mediaList != null) && (mediaList.length > 0)) {
								mediaFileObjs = new MsgObj.FileObj[mediaList.length];
								int i1 = 0;
								while (i1 < mediaList.length) {
									DebugLog.logVerbose("AuGetThumbnail", "meida name: " + mediaList[i1].getTitle() + "; meida id: "
											+ mediaList[i1].getId() + "; mediaDataFileName: " + mediaList[i1].getMediaDataFileName());
									i1++;
								} 
							}
						} 
						if (type.contains("image/jpeg")) {
							DebugLog.logVerbose("AuGetThumbnail", "parse content with content type: image/jpeg ");
							InputStream is = part.getContentStream();
							if (is != null) {
								DebugLog.logVerbose("AuGetThumbnail", "stream is not null");
								
								// BitmapFactory.decodeStream returns null for data it cannot
								// decode. In that case the result is status 999, with a null
								// thumbnail.
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								// The stream is closed once decoding has finished. The decoded
								// Bitmap holds its own pixel data, so closing the part stream does
								// not affect it.
								is.close();
								
								// The FileObj carries only the requested id and the thumbnail. Its
								// name is empty, and it uses the same constructor arguments as the
								// other single-item results in this class.
								MsgObj.FileObj obj = new MsgObj.FileObj("", "", false, 0.0, 0l, "-WR", false);
								obj.setFileId(mediaId);
								obj.setThumbnail(bitmap);
								StatusResult result = new StatusResult(bitmap != null ? 0 : 999, "");
								DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " SUCCESS!!");
								

								return new FileResult(result, obj);						
							} else {
								statusCode = 999;
								StatusResult result = new StatusResult(statusCode, "stream is null");
								DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, stream is null");
								return new FileResult(result, null);
							}
						}
					}
					
					// Reached only when no part had the image/jpeg type. After the reader is
					// closed, control leaves the try and the trailing 999 result is returned.
					mpReader.close();
				} else if(contentTypeValueString.contains("application/json")) {
					
					// A 200 reply with a plain JSON body carries a status instead of image data.
					// Only stat "fail" is mapped through toErrorCode; any other stat falls through
					// to the trailing 999 result.
					InputStream is = httpResponse.getEntity().getContent();							
					ByteArrayOutputStream responseString = new ByteArrayOutputStream();
					byte[] bufferArray = new byte[4096];
					int nsize;

					while ((nsize = is.read(bufferArray)) != -1) {
						responseString.write(bufferArray, 0, nsize);
					}

					String returnString = responseString.toString();
					DebugLog.logVerbose("AuGetThumbnail", "response: " + returnString);

					JSONObject jsonData = new JSONObject(returnString);
					
					ApiResponse apiRes = ApiResponse.fromJson(jsonData);
					String reponseStatus = apiRes.getStat();
					if (reponseStatus.equals("fail")) {
						int errorCode = apiRes.getCode();
						String errorMessage = apiRes.getMessage();
						int err = toErrorCode(errorCode);
						StatusResult result = new StatusResult(err,
								errorMessage);
						DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: ERROR!!, error code: "
								+ errorCode + "; error message: "
								+ errorMessage);
						return new FileResult(result, null);
					}
				}								
				
			} 
			else {
				// Reads the same status again and maps it through toErrorCodeFromHttp, so a 401,
				// for example, becomes 5.
				statusCode = httpResponse.getStatusLine().getStatusCode();
				DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, http response error code: "
						+ statusCode);
				StatusResult result = new StatusResult(toErrorCodeFromHttp(statusCode), "");
				return new FileResult(result, null);
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, JSONException: " + ex.getMessage());
			DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, IOException: " + ex.getMessage());
			DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} catch (Exception ex) {
			// HcOperationException is singled out by instanceof inside the general catch. It maps
			// to 6003, and any other exception reaching this branch maps to 999.
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, Exception: " + ex.getMessage());
			DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} finally {
			// Runs after whichever return was taken above, so the client is shut down on errors as
			// well. The lines below it run only when the try finishes without returning.
			httpClient.shutdown2();
		}
		// Reached when a 200 reply gave no usable image. That happens with a multipart reply
		// lacking image/jpeg, a JSON reply whose stat is not "fail", or an unrecognised content
		// type.
		StatusResult result = new StatusResult(999,
				"can't get content type with image/jpeg");
		DebugLog.logVerbose("AuGetThumbnail", "getThumbnail: " + mediaId + " ERROR!!, can't get content type with image/jpeg");

		return new FileResult(result, null);
	}
	
	
	/**
	 * Fetches one page of the user's albums from the v2 getList method. Each album becomes a
	 * FileObj holding its title, id, update and create times and cover media id. The returned flag
	 * tells the caller whether page + 1 exists.
	 */
	public ListResult getAlbumList(int num, int page) {
		int statusCode = 0;
		
		DebugLog.logVerbose("AuGetAlbumList", "-----------get album list---------");
		DebugLog.logVerbose("AuGetAlbumList", "-----------numPerPage: " + num + "---------");
		DebugLog.logVerbose("AuGetAlbumList", "-----------curPage: " + page + "---------");
		// num and page are written as decimal text into per_page and page. Nothing here checks
		// either value, so the caller chooses the page size and where paging starts.
		String requestUri = "https://" + this.host + "/v2/service?method=auone.photoapi.album.getList&format=json&" + "&per_page="
				+ num + "&page=" + page;
		
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		
		CloudHttpClient httpClient = new CloudHttpClient();
		
		try {
			HttpResponse httpResponse = httpClient.get(requestUri, propertyMap);
			
			statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if(statusCode == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				if(is == null) {
					statusCode = 999;
					StatusResult result = new StatusResult(statusCode, "response is null");
					DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: " + " ERROR!!, response is null");
					return new ListResult(result, null, false);
				}
								
				// The body is read to end of stream in 4096-byte chunks and decoded only once, by
				// toString() with the platform default charset. Multi-byte characters split across
				// chunk edges are still decoded correctly.
				ByteArrayOutputStream responseString = new ByteArrayOutputStream();
				byte[] bufferArray = new byte[4096];
				int nsize;

				while ((nsize = is.read(bufferArray)) != -1) {
					responseString.write(bufferArray, 0, nsize);
				}

				
				String returnString = responseString.toString();
				DebugLog.logVerbose("AuGetAlbumList", "response: " + returnString);

				
				JSONObject jsonData = new JSONObject(returnString);
				
				ApiResponse apiRes = ApiResponse.fromJson(jsonData);
				String reponseStatus = apiRes.getStat();
				
				// Only stat "ok" builds a list. Any other value is reported through toErrorCode
				// with the service's own code and message, and the array is null.
				if(reponseStatus.equals("ok")) {
					StatusResult statusResult = new StatusResult(0, "");
					AlbumListing albumList = apiRes.getResponse();
					DebugLog.logVerbose("AuGetAlbumList", "album account: " + albumList.getAlbumCount());
					AlbumInfo[] albumInfo = albumList.getAlbums();
					MsgObj.FileObj[] fileObjs = null;
					// With no albums, fileObjs stays null. A successful empty page therefore
					// returns status 0 with a null array rather than an empty one.
					if ((albumInfo != null) && (albumInfo.length > 0)) {
						fileObjs = new MsgObj.FileObj[albumInfo.length];
						int i1 = 0;
						while (i1 < albumInfo.length) {							
							String albumTitle = albumInfo[i1].getTitle();
							String albumId = albumInfo[i1].getId();
							
							long updateTime = 0;
							String updateDateStr = albumInfo[i1].getUpdateDate();
							// A new formatter is made per album, using the default time zone and
							// locale, and it parses both dates. A date it cannot parse prints its
							// stack trace and leaves that time at 0 without failing the whole
							// page.
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							try {
							   updateTime = formatter.parse(updateDateStr).getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
														
							long createTime = 0;
							String createDateStr = albumInfo[i1].getCreateDate();							
							try {
								createTime = formatter.parse(createDateStr).getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							// The album's media id is kept as its cover id. This is the value
							// getMediaListInAlbum later accepts and copies onto each item in the
							// album.
							String coverId = albumInfo[i1].getAlbumMediaId();
							
							DebugLog.logVerbose("AuGetAlbumList", "album name: " + albumTitle + "; album id: "
									+ albumId + "; modify time: " + updateTime + "; create time: " + createTime
									+ "; cover id: " + coverId);
							
							// Albums are built with true as the third argument and the flags
							// "DWR", while media items in this class use false and "-WR". Size is
							// passed as 0.0 and updateTime as the fifth argument.
							fileObjs[i1] = new FileObj(albumTitle, "", true, 0.0, updateTime, "DWR", false);
							
							fileObjs[i1].setFileId(albumId);
							fileObjs[i1].setCreateTime(createTime);
							fileObjs[i1].setCoverId(coverId);
							
							i1++;
						}
					}

					boolean hasNextPage;
					// Only the value 1 counts as a further page. 0, 2 or any other number gives
					// false.
					if (albumList.getHasNextPage() == 1) {
						hasNextPage = true;
					} else {
						hasNextPage = false;
					}
					
					DebugLog.logVerbose("AuGetAlbumList", "has Next page? " + hasNextPage);
					DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: " + " SUCCESS!!");
					return new ListResult(statusResult, fileObjs,
							hasNextPage);
				} else {
					int errorCode = apiRes.getCode();
					String errorMessage = apiRes.getMessage();
					int err = toErrorCode(errorCode);
					StatusResult result = new StatusResult(err,
							errorMessage);
					DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: ERROR!!, error code: "
							+ errorCode + "; error message: "
							+ errorMessage);
					return new ListResult(result, null, false);
				}					
				
				
			} else {
				statusCode = httpResponse.getStatusLine().getStatusCode();
				DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: ERROR!!, http response error code: " + statusCode);
				StatusResult result = new StatusResult(toErrorCodeFromHttp(statusCode), "");
				return new ListResult(result, null, false);
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: " + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: " + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: "  + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: "  + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} catch (Exception ex) {
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: "  + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetAlbumList", "getAlbumList: "  + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} finally {
			httpClient.shutdown2();
		}
	}
	
	/**
	 * Lists one page of the user's photos (mediaType 102) or videos (mediaType 103). Each item
	 * becomes a FileObj with its title, id, a MIME type taken from the title, and update and
	 * create times.
	 */
	public ListResult getAllMediaList(int mediaType, int num, int page) {
		int statusCode = 0;
		
		DebugLog.logVerbose("AuGetAllMediaList", "-----------get all media list---------");
		DebugLog.logVerbose("AuGetAllMediaList", "-----------mediaType: " + mediaType + "---------");
		DebugLog.logVerbose("AuGetAllMediaList", "-----------numPerPage: " + num + "---------");
		DebugLog.logVerbose("AuGetAllMediaList", "-----------curPage: " + page + "---------");
		
		String requestUri = null;
		
		// Only 102 and 103 build a URI; any other mediaType leaves requestUri null when it reaches
		// httpClient.get. The request carries only the page number, so num appears only in the
		// log.
		if(mediaType == 102) {
			requestUri = "https://" + this.host + "/v1/service?method=auone.photoapi.people.getPhotos&format=json" + "&page="
				+ page;
		} else if(mediaType == 103) {
			requestUri = "https://" + this.host + "/v1/service?method=auone.photoapi.people.getVideos&format=json" + "&page="
				+ page;
		}
		
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		
		CloudHttpClient httpClient = new CloudHttpClient();
		
		try {
			HttpResponse httpResponse = httpClient.get(requestUri, propertyMap);
			
			statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if(statusCode == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				if(is == null) {
					statusCode = 999;
					StatusResult result = new StatusResult(statusCode, "response is null");
					DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, response is null");
					return new ListResult(result, null, false);
				}				
				
				
				
				ByteArrayOutputStream responseString = new ByteArrayOutputStream();
				byte[] bufferArray = new byte[4096];
				int nsize;

				while ((nsize = is.read(bufferArray)) != -1) {
					responseString.write(bufferArray, 0, nsize);
				}

				
				String returnString = responseString.toString();
				DebugLog.logVerbose("AuGetAllMediaList", "response: " + returnString);

				
				JSONObject jsonData = new JSONObject(returnString);
				
				ApiResponse apiRes = ApiResponse.fromJson(jsonData);
				String reponseStatus = apiRes.getStat();
				
				if(reponseStatus.equals("ok")) {
					StatusResult statusResult = new StatusResult(0, "");
					AlbumListing albumList = apiRes.getResponse();
					MediaItem[] mediaList = null;
					int mediaCount = 0;					
					
					// The same mediaType test chooses the photo or video arrays from the reply.
					// For any other value mediaList stays null, and a successful reply yields a
					// null array with a logged count of 0.
					if(mediaType == 102) {
						mediaCount = albumList.getPhotoCount();
						mediaList = albumList.getPhotos();
					} else if(mediaType == 103) {
						mediaCount = albumList.getVideoCount();
						mediaList = albumList.getVideos();
					} 
									
					DebugLog.logVerbose("AuGetAllMediaList", "media account: " + mediaCount);
					MsgObj.FileObj[] fileObjs = null;
					if ((mediaList != null) && (mediaList.length > 0)) {
						fileObjs = new MsgObj.FileObj[mediaList.length];
						int i1 = 0;
						while (i1 < mediaList.length) {							
							String mediaTitle = mediaList[i1].getTitle();
							String mediaId = mediaList[i1].getId();
							
							long updateTime = 0;
							String updateDateStr = mediaList[i1].getUpdateDate();
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							try {
							   updateTime = formatter.parse(updateDateStr).getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
														
							long createTime = 0;
							String createDateStr = mediaList[i1].getCreateDate();							
							try {
								createTime = formatter.parse(createDateStr).getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
														
							
							DebugLog.logVerbose("AuGetAllMediaList", "meida name: " + mediaTitle + "; meida id: "
									+ mediaId + "; modify time: " + updateTime + "; create time: " + createTime);
							
							fileObjs[i1] = new FileObj(mediaTitle, "", false, 0.0, updateTime, "-WR", false);
							
							// The MIME type is derived from the title's file name by FileUtils,
							// not taken from the service reply.
							fileObjs[i1].setMimeType(FileUtils.getMimeTypeFromName(mediaTitle));
							fileObjs[i1].setFileId(mediaId);
							fileObjs[i1].setCreateTime(createTime);
							
							i1++;
						}
					}

					// As in getAlbumList, only a value of 1 counts as a further page.
					boolean hasNextPage;
					if (albumList.getHasNextPage() == 1) {
						hasNextPage = true;
					} else {
						hasNextPage = false;
					}
					
					DebugLog.logVerbose("AuGetAllMediaList", "has Next page? " + hasNextPage);
					DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + " SUCCESS!!");
					return new ListResult(statusResult, fileObjs,
							hasNextPage);
				} else {
					int errorCode = apiRes.getCode();
					String errorMessage = apiRes.getMessage();
					int err = toErrorCode(errorCode);
					StatusResult result = new StatusResult(err,
							errorMessage);
					DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, error code: "
							+ errorCode + "; error message: "
							+ errorMessage);
					return new ListResult(result, null, false);
				}					
				
				
			} else {
				statusCode = httpResponse.getStatusLine().getStatusCode();
				DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, http response error code: " + statusCode);
				StatusResult result = new StatusResult(toErrorCodeFromHttp(statusCode), "");
				return new ListResult(result, null, false);
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} catch (Exception ex) {
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetAllMediaList", "getAllMediaList: " + mediaType + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} finally {
			httpClient.shutdown2();
		}
	}
	
	
	/**
	 * Lists one page of media in the given album. albumName and coverId are never sent; they are
	 * copied, with albumId, onto every returned FileObj, so each item already records its album.
	 */
	public ListResult getMediaListInAlbum(String albumId, String albumName, String coverId, int num, int page) {
		int statusCode = 0;
		
		DebugLog.logVerbose("AuGetMediaListInAlbum", "-----------get media list in album---------");
		DebugLog.logVerbose("AuGetMediaListInAlbum", "-----------albumId: " + albumId + "---------");
		DebugLog.logVerbose("AuGetMediaListInAlbum", "-----------numPerPage: " + num + "---------");
		DebugLog.logVerbose("AuGetMediaListInAlbum", "-----------curPage: " + page + "---------");
		
		// albumId, num and page are concatenated into the query string without URL encoding.
		String requestUri = "https://" + this.host + "/v1/service?method=auone.photoapi.album.getMedia&format=json&album_id="
				+ albumId + "&per_page=" + num + "&page=" + page;
		
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		
		CloudHttpClient httpClient = new CloudHttpClient();
		
		try {
			HttpResponse httpResponse = httpClient.get(requestUri, propertyMap);
			
			statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if(statusCode == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				if(is == null) {
					statusCode = 999;
					StatusResult result = new StatusResult(statusCode, "response is null");
					DebugLog.logVerbose("AuGetMediaListInAlbum", "getMediaListInAlbum: " + albumId + " ERROR!!, response is null");
					return new ListResult(result, null, false);
				}
				
				
				ByteArrayOutputStream responseString = new ByteArrayOutputStream();
				byte[] bufferArray = new byte[4096];
				int nsize;

				while ((nsize = is.read(bufferArray)) != -1) {
					responseString.write(bufferArray, 0, nsize);
				}

				
				String returnString = responseString.toString();
				DebugLog.logVerbose("AuGetMediaListInAlbum", "response: " + returnString);

				
				JSONObject jsonData = new JSONObject(returnString);
				
				ApiResponse apiRes = ApiResponse.fromJson(jsonData);
				String reponseStatus = apiRes.getStat();
				
				if(reponseStatus.equals("ok")) {
					StatusResult statusResult = new StatusResult(0, "");
					AlbumListing albumList = apiRes.getResponse();
					MediaItem[] mediaList = null;
					int mediaCount = 0;					
					
					// mediaCount is only logged. The loop below is bounded by the array length, so
					// the number of FileObjs always equals the number of media entries in the
					// reply.
					mediaCount = albumList.getMediaCount();
					mediaList = albumList.getMedia();
									
					DebugLog.logVerbose("AuGetMediaListInAlbum", "media account: " + mediaCount);
					MsgObj.FileObj[] fileObjs = null;
					if ((mediaList != null) && (mediaList.length > 0)) {
						fileObjs = new MsgObj.FileObj[mediaList.length];
						int i1 = 0;
						while (i1 < mediaList.length) {							
							String mediaTitle = mediaList[i1].getTitle();
							String mediaId = mediaList[i1].getId();
							
							long updateTime = 0;
							String updateDateStr = mediaList[i1].getUpdateDate();
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							try {
							   updateTime = formatter.parse(updateDateStr).getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
														
							long createTime = 0;
							String createDateStr = mediaList[i1].getCreateDate();							
							try {
								createTime = formatter.parse(createDateStr).getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
														
							
							DebugLog.logVerbose("AuGetMediaListInAlbum", "meida name: " + mediaTitle + "; meida id: "
									+ mediaId + "; modify time: " + updateTime + "; create time: " + createTime);
							
							fileObjs[i1] = new FileObj(mediaTitle, "", false, 0.0, updateTime, "-WR", false);
							
							fileObjs[i1].setMimeType(FileUtils.getMimeTypeFromName(mediaTitle));
							fileObjs[i1].setFileId(mediaId);
							fileObjs[i1].setCreateTime(createTime);
							
							fileObjs[i1].setAlbumId(albumId);
							fileObjs[i1].setAlbumName(albumName);
							fileObjs[i1].setCoverId(coverId);
							
							i1++;
						}
					}

					boolean hasNextPage;
					if (albumList.getHasNextPage() == 1) {
						hasNextPage = true;
					} else {
						hasNextPage = false;
					}
					
					DebugLog.logVerbose("AuGetMediaListInAlbum", "has Next page? " + hasNextPage);
					DebugLog.logVerbose("AuGetMediaListInAlbum", "getMediaListInAlbum: " + " SUCCESS!!");
					return new ListResult(statusResult, fileObjs,
							hasNextPage);
				} else {
					int errorCode = apiRes.getCode();
					String errorMessage = apiRes.getMessage();
					int err = toErrorCode(errorCode);
					StatusResult result = new StatusResult(err,
							errorMessage);
					DebugLog.logVerbose("AuGetMediaListInAlbum", "getMediaListInAlbum: " + albumId + " ERROR!!, error code: "
							+ errorCode + "; error message: "
							+ errorMessage);
					return new ListResult(result, null, false);
				}					
				
				
			} else {
				statusCode = httpResponse.getStatusLine().getStatusCode();
				DebugLog.logVerbose("AuGetMediaListInAlbum", "getMediaListInAlbum: " + albumId + " ERROR!!, http response error code: " + statusCode);
				StatusResult result = new StatusResult(toErrorCodeFromHttp(statusCode), "");
				return new ListResult(result, null, false);
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetMediaListInAlbum", "getMediaListInAlbum: " + albumId + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetMediaListInAlbum", "getMediaListInAlbum: " + albumId + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			DebugLog.logVerbose("AuGetMediaListInAlbum", "getMediaListInAlbum: " + albumId + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetMediaListInAlbum", "getMediaListInAlbum: " + albumId + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} catch (Exception ex) {
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetMediaListInAlbum", "getAlbumList: "  + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetMediaListInAlbum", "getAlbumList: "  + " ERROR!!, " + ex.toString());
			return new ListResult(result, null, false);
		} finally {
			httpClient.shutdown2();
		}
	}
	
	/**
	 * Reads the account's used and maximum byte counts from getUploadStatus. Every failure path
	 * returns 0 for both numbers together with the mapped status.
	 */
	public StorageResult getStorageUsage() {
		int statusCode = 0;
		
		String requestUri = "https://" + this.host + "/v1/service?method=auone.photoapi.people.getUploadStatus&format=json";
		
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		
		CloudHttpClient httpClient = new CloudHttpClient();
		
		try {
			HttpResponse httpResponse = httpClient.get(requestUri, propertyMap);
			
			statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if(statusCode == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				if(is == null) {
					statusCode = 999;
					StatusResult result = new StatusResult(statusCode, "response is null");
					Log.d(logTag, "getStorageUsage: " + is + " ERROR!!, response is null");
					return new StorageResult(result, 0, 0);
				}
								
				ByteArrayOutputStream responseString = new ByteArrayOutputStream();
				byte[] bufferArray = new byte[4096];
				int nsize;

				while ((nsize = is.read(bufferArray)) != -1) {
					responseString.write(bufferArray, 0, nsize);
				}

				
				String returnString = responseString.toString();
				Log.d(logTag, "temp: " + returnString);

				
				JSONObject jsonData = new JSONObject(returnString);
				
				ApiResponse apiRes = ApiResponse.fromJson(jsonData);
				String reponseStatus = apiRes.getStat();
				
				// The byte counts come from the same AlbumListing type used for the list replies;
				// only getMaxBytes and getUsedBytes are read from it.
				if(reponseStatus.equals("ok")) {
					StatusResult statusResult = new StatusResult(0, "");
					AlbumListing albumList = apiRes.getResponse();
					
					long totalSpace = albumList.getMaxBytes();
					long usedSpace = albumList.getUsedBytes();
					
					// StorageResult takes the used bytes before the total, which is the reverse of
					// the order in which they are read above.
					return new StorageResult(statusResult, usedSpace, totalSpace);
				} else {
					int errorCode = apiRes.getCode();
					String errorMessage = apiRes.getMessage();
					int err = toErrorCode(errorCode);
					StatusResult result = new StatusResult(err,
							errorMessage);
					Log.d(logTag, "getStorageUsage: ERROR!!, error code: "
							+ errorCode + "; error message: "
							+ errorMessage);
					return new StorageResult(result, 0, 0);
				}					
				
				
			} else {
				statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.d(logTag, "getStorageUsage: ERROR!!, http response error code: " + statusCode);
				StatusResult result = new StatusResult(toErrorCodeFromHttp(statusCode), "");
				return new StorageResult(result, 0, 0);
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			Log.d(logTag, "getStorageUsage: "  + " ERROR!!, " + ex.getMessage());
			return new StorageResult(result, 0, 0);
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			Log.d(logTag, "getStorageUsage: "  + " ERROR!!, " + ex.getMessage());
			return new StorageResult(result, 0, 0);
		} catch (Exception ex) {
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			Log.d(logTag, "getStorageUsage: "  + " ERROR!!, " + ex.getMessage());
			return new StorageResult(result, 0, 0);
		} finally {
			httpClient.shutdown2();
		}
	}
	

	/**
	 * Replaces the token that every later request puts into its Authorization header. Each request
	 * method reads the field at the moment it builds its header map.
	 */
	public void setAccessToken(String token) {		
		accessToken = token;
	}
	

	/**
	 * Finds one media item's byte size without reading the whole download. For a multipart reply
	 * it scans the first chunks for the Content-Length of the part after the second boundary and
	 * returns it on a FileObj with the requested id. A JSON reply can only yield an error.
	 */
	public FileResult getMediaSize(String mediaId) {
		int statusCode = 0;
		DebugLog.logVerbose("AuGetSize", "-----------get thumbnail---------");
		DebugLog.logVerbose("AuGetSize", "-----------mediaId: " + mediaId + "---------");
		
		// Uses the same download method as getThumbnail, but without thumb_size.
		String requestUri = "https://" + this.host + "/v1/service?method=auone.photoapi.media.download&format=json&media_id="
				+ mediaId;
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		CloudHttpClient httpClient = new CloudHttpClient();
		try {
			HttpResponse httpResponse = httpClient.get(requestUri, propertyMap);
			statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				DebugLog.logVerbose("AuGetSize", "http response is 200");
				Log.d(logTag, "CONTENT TYPE: " + httpResponse.getEntity().getContentType().getName());
				Log.d(logTag, "CONTENT TYPE2: " + httpResponse.getEntity().getContentType().getValue());
				
				InputStream is = httpResponse.getEntity().getContent();
				if (is == null) {
					statusCode = 999;
					StatusResult result = new StatusResult(statusCode, "response content is null");
					DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, inputstream is null");
					return new FileResult(result, null);
				}
				
				if(httpResponse.getEntity().getContentType().getValue().contains("multipart/mixed")) {
					
					StringBuffer responseString = new StringBuffer();
					byte[] bufferArray = new byte[4096];
					int nsize;


					// only the first few chunks are scanned for the binary part's headers
					int i = 1;
					// The limit check runs only after each read. Reads 1 to 3 are appended and
					// scanned, up to 12288 bytes; a fourth read is still made but is discarded
					// when i reaches 4. A stream that ends sooner simply stops the loop.
					int maxSize = 3;
					FileObj obj4 = null;
					while((nsize = is.read(bufferArray)) != -1) {
						if(i > maxSize) {
							break;
						}
						
						
						DebugLog.logVerbose(logTag, "N: " + nsize);
						// Each chunk is decoded on its own with the default charset and appended.
						// The accumulated text grows by one chunk per pass and is split again from
						// its start each time.
						responseString.append(new String(bufferArray, 0,
								nsize));
												
						String returnString = responseString.toString();
						DebugLog.logVerbose("AuGetSize", "response: " + returnString);
						
						
						// The buffer is split on a fixed boundary string, not on one read from the
						// Content-Type header. The limit of -1 keeps trailing empty pieces, so the
						// piece count depends only on how many boundaries have been seen. parts[2]
						// is the text after the second boundary, and it is parsed only once it
						// mentions "Content-Transfer-Encoding: binary".
						String parts[] = returnString.split("--__boundary_au_smart_cloud__", -1);
						
						if(parts != null && parts.length > 2) {
							if(parts[2].contains("Content-Transfer-Encoding: binary")) {
								// indexOf finds the first "Content-Length" inside that piece. If
								// it is absent, pos is -1 and substring throws, which the general
								// catch reports as 999.
								int pos = parts[2].indexOf("Content-Length");
								String resultStr = parts[2].substring(pos);
								DebugLog.logVerbose(logTag, "content Length String: " + resultStr);		
								
								// skip "Content-Length:" and drop the character before the line feed
								resultStr = resultStr.substring("Content-Length".length() + 1, resultStr.indexOf("\n") - 1).trim();
								
								DebugLog.logVerbose(logTag, "sizeString: " + resultStr);	
								
								// For a header line "Content-Length: 12345" ending in CR LF, the
								// cut runs from index 15 (just past the colon) to just before the
								// CR. That gives " 12345", which trim turns into 12345. A value
								// that is not a plain number makes parseLong throw, which ends in
								// the general 999 branch.
								long size = Long.parseLong(resultStr);
								
								FileObj obj = new FileObj("", "", false, 0.0, 0l, "-WR", false);
								obj.setFileId(mediaId);
								obj.setFileSize(size);
								obj4 = obj;
								break;
							}
						}
						
						i++;
					}
					
					// obj4 is set only by a successful parse. A null here means the stream ended,
					// or three chunks passed, without a binary part header.
					if(obj4 != null) {
						StatusResult result = new StatusResult(0, "");
						DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " SUCCESS!!");

						return new FileResult(result, obj4);	
					} else {
						StatusResult result = new StatusResult(999, "can't get lenght");
						DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, can't get lenght");
						return new FileResult(result, null);
					}
				} else if(httpResponse.getEntity().getContentType().getValue().contains("application/json")) {
					
					// A JSON reply only reports errors here. Stat "fail" maps through toErrorCode,
					// and any other stat falls through to the trailing 999 "can't get lenght"
					// result.
					ByteArrayOutputStream responseString = new ByteArrayOutputStream();
					byte[] bufferArray = new byte[4096];
					int nsize;

					while ((nsize = is.read(bufferArray)) != -1) {
						responseString.write(bufferArray, 0, nsize);
					}

					String returnString = responseString.toString();
					DebugLog.logVerbose("AuGetSize", "response: " + returnString);

					JSONObject jsonData = new JSONObject(returnString);
					
					ApiResponse apiRes = ApiResponse.fromJson(jsonData);
					String reponseStatus = apiRes.getStat();
					if (reponseStatus.equals("fail")) {
						int errorCode = apiRes.getCode();
						String errorMessage = apiRes.getMessage();
						int err = toErrorCode(errorCode);
						StatusResult result = new StatusResult(err,
								errorMessage);
						DebugLog.logVerbose("AuGetSize", "getSize: ERROR!!, error code: "
								+ errorCode + "; error message: "
								+ errorMessage);
						return new FileResult(result, null);
					}
				}								
				
			} 
			else {
				statusCode = httpResponse.getStatusLine().getStatusCode();
				DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, http response error code: "
						+ statusCode);
				StatusResult result = new StatusResult(toErrorCodeFromHttp(statusCode), "");
				return new FileResult(result, null);
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, JSONException: " + ex.getMessage());
			DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, IOException: " + ex.getMessage());
			DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} catch (Exception ex) {
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, Exception: " + ex.getMessage());
			DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} finally {
			httpClient.shutdown2();
		}
		StatusResult result = new StatusResult(999,
				"can't get lenght");
		DebugLog.logVerbose("AuGetSize", "getSize: " + mediaId + " ERROR!!, can't get lenght");

		return new FileResult(result, null);
	}
	
	/**
	 * Adds one media item to one album by POST and returns only a StatusResult. The status is 0
	 * when stat is "ok", and otherwise the mapped service or HTTP code.
	 */
	public StatusResult addMediaToAlbum(String mediaId, String albumId) {
		int statusCode = 0;
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		CloudHttpClient httpClient = new CloudHttpClient();
		try {
			// The parameters travel in the POST body rather than the query string. albumId and
			// mediaId are concatenated without encoding, unlike the album name in createAlbum.
			HttpResponse httpResponse = httpClient.post("https://" + this.host + "/v1/service", "method=auone.photoapi.album.addMedia&format=json&album_id=" + albumId + "&media_id=" + mediaId,
					propertyMap);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is == null) {
					statusCode = 999;
					StatusResult result = new StatusResult(statusCode, "response is null");
					Log.d(logTag, "addMedia: " + is + " ERROR!!, response is null");
					return result;
				}
								
				ByteArrayOutputStream responseString = new ByteArrayOutputStream();
				byte[] bufferArray = new byte[4096];
				int nsize;

				while ((nsize = is.read(bufferArray)) != -1) {
					responseString.write(bufferArray, 0, nsize);
				}

				
				String returnString = responseString.toString();
				Log.d(logTag, "temp: " + returnString);

				
				JSONObject jsonData = new JSONObject(returnString);
				
				ApiResponse apiRes = ApiResponse.fromJson(jsonData);
				String reponseStatus = apiRes.getStat();
				
				// No response fields are read on success; only status 0 is returned.
				if(reponseStatus.equals("ok")) {
					StatusResult statusResult = new StatusResult(0, "");
					
					return statusResult;
				} else {
					int errorCode = apiRes.getCode();
					String errorMessage = apiRes.getMessage();
					int err = toErrorCode(errorCode);
					StatusResult result = new StatusResult(err,
							errorMessage);
					Log.d(logTag, "addMedia: ERROR!!, error code: "
							+ errorCode + "; error message: "
							+ errorMessage);
					return result;
				}									
				
				
			} else {
				statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.d(logTag, "addMedia: ERROR!!, http response error code: " + statusCode);
				return new StatusResult(toErrorCodeFromHttp(statusCode), "");
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			Log.d(logTag, "addMedia: "  + " ERROR!!, " + ex.getMessage());
			return result;
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			Log.d(logTag, "addMedia: "  + " ERROR!!, " + ex.getMessage());
			return result;
		} catch (Exception ex) {
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			Log.d(logTag, "addMedia: "  + " ERROR!!, " + ex.getMessage());
			return result;
		} finally {
			httpClient.shutdown2();
		}
		
	}
	
	/**
	 * Fetches EXIF-based details for one media id from getExif. It returns a FileObj with id and
	 * times and, when the reply includes base EXIF data, width, height, orientation and MIME type.
	 */
	public FileResult getMediaInfo(String mediaId) {
		int statusCode = 0;
		
		DebugLog.logVerbose("AuGetMediaInfo", "-----------get media info---------");
		DebugLog.logVerbose("AuGetMediaInfo", "-----------mediaId: " + mediaId + "---------");
		
		String requestUri = "https://" + this.host + "/v1/service?method=auone.photoapi.media.getExif&format=json&media_id="
				+ mediaId + "&opitonal_exif=no";
		
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		
		CloudHttpClient httpClient = new CloudHttpClient();
		
		try {
			HttpResponse httpResponse = httpClient.get(requestUri, propertyMap);
			
			statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if(statusCode == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				if(is == null) {
					statusCode = 999;
					StatusResult result = new StatusResult(statusCode, "response is null");
					DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, response is null");
					return new FileResult(result, null);
				}				
								
				ByteArrayOutputStream responseString = new ByteArrayOutputStream();
				byte[] bufferArray = new byte[4096];
				int nsize;

				while ((nsize = is.read(bufferArray)) != -1) {
					responseString.write(bufferArray, 0, nsize);
				}
				
				String returnString = responseString.toString();
				DebugLog.logVerbose("AuGetMediaInfo", "response: " + returnString);

				
				JSONObject jsonData = new JSONObject(returnString);
				
				ApiResponse apiRes = ApiResponse.fromJson(jsonData);
				String reponseStatus = apiRes.getStat();
				
				if(reponseStatus.equals("ok")) {
					StatusResult statusResult = new StatusResult(0, "");
					AlbumListing albumList = apiRes.getResponse();
					MediaItem[] mediaList = null;
					int mediaCount = 0;					
					
					mediaCount = albumList.getMediaCount();
					mediaList = albumList.getMedia();
									
					DebugLog.logVerbose("AuGetMediaInfo", "media account: " + mediaCount);
					MsgObj.FileObj fileObj = null;
					if (mediaList != null) {
						
						// The loop runs up to the reported media count, not the array length, and
						// each pass replaces fileObj. The result describes the item at the last
						// index reached. A count of 0 leaves fileObj null with status 0, and a
						// count larger than the array ends in the general 999 branch.
						for(int i1 = 0; i1 < mediaCount; i1++) {
							
							String mediaId1 = mediaList[i1].getId();
							
							long updateTime = 0;
							String updateDateStr = mediaList[i1].getUpdateDate();
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							try {
							   updateTime = formatter.parse(updateDateStr).getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
														
							long createTime = 0;
							String createDateStr = mediaList[i1].getCreateDate();							
							try {
								createTime = formatter.parse(createDateStr).getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							// The name is left empty; only the id, the times and the EXIF values
							// are filled in from this reply.
							fileObj = new FileObj("", "", false, 0.0, updateTime, "-WR", false);
							fileObj.setFileId(mediaId1);								
							fileObj.setCreateTime(createTime);
							
							ExifInfo info = mediaList[i1].getBaseExifInfo();								
							if(info != null) {									
								String mimeType = info.getMimeType();
								String width = info.getWidth();
								String height = info.getHeight();
								String ori = info.getMediaOrientation();
								
								int w = 0;
								int h = 0;
								
								// Null or empty width and height stay 0. A non-numeric value makes
								// Integer.valueOf throw NumberFormatException, which the general
								// catch turns into 999.
								if(width != null && !width.equals("")) w = Integer.valueOf(width);
								if(height != null && !height.equals("")) h = Integer.valueOf(height);
								
								ImageObj imgObj = new ImageObj(w, h);
								imgObj.setOrientation(ori);
								fileObj.setImageObj(imgObj);									
								fileObj.setMimeType(mimeType);									
								
								DebugLog.logVerbose("AuGetMediaInfo", "; meida width: " + width + "; height: " + height + "; mimeType: " + mimeType + "; orientation: " + ori);
							}
							
							
							DebugLog.logVerbose("AuGetMediaInfo", "; meida id: " + mediaId1 + "; modify time: "
									+ updateTime + "; create time: " + createTime);
						}
					}
					
					DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + " SUCCESS!!");
					return new FileResult(statusResult, fileObj);
				} else {
					int errorCode = apiRes.getCode();
					String errorMessage = apiRes.getMessage();
					int err = toErrorCode(errorCode);
					StatusResult result = new StatusResult(err,
							errorMessage);
					DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, error code: "
							+ errorCode + "; error message: "
							+ errorMessage);
					return new FileResult(result, null);
				}					
				
				
			} else {
				statusCode = httpResponse.getStatusLine().getStatusCode();
				DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, http response error code: " + statusCode);
				StatusResult result = new StatusResult(toErrorCodeFromHttp(statusCode), "");
				return new FileResult(result, null);
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} catch (Exception ex) {
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, " + ex.getMessage());
			DebugLog.logVerbose("AuGetMediaInfo", "getMediaInfo: " + mediaId + " ERROR!!, " + ex.toString());
			return new FileResult(result, null);
		} finally {
			httpClient.shutdown2();
		}
	}
	
	
	/**
	 * Creates an album with the given name by POST and returns a FileObj with the new album's id.
	 * It is built with the same third argument true and "DWR" flags that getAlbumList uses, so it
	 * matches the albums that method lists.
	 */
	public FileResult createAlbum(String name) {
		int statusCode = 0;
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("Connection", "Keep-Alive");
		propertyMap.put("Content-Type", "text/plain");
		propertyMap.put("Authorization", "Bearer " + this.accessToken);
		CloudHttpClient httpClient = new CloudHttpClient();
		try {
			String encodedName = name;
			try {
				// The name is URL-encoded as UTF-8 because it goes into a form-style body. Java
				// requires every platform to support UTF-8, so the raw-name fallback in the catch
				// is not reached in practice.
				encodedName = URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logVerbose(logTag, e.toString());		
			}
			
			HttpResponse httpResponse = httpClient.post("https://" + this.host + "/v1/service", "method=auone.photoapi.album.create&format=json&album_name=" + encodedName, propertyMap);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if (statusCode == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is == null) {
					statusCode = 999;
					StatusResult result = new StatusResult(statusCode, "response is null");
					Log.d(logTag, "createAlbum: " + is + " ERROR!!, response is null");
					return new FileResult(result, null);
				}			
				
				ByteArrayOutputStream responseString = new ByteArrayOutputStream();
				byte[] bufferArray = new byte[4096];
				int nsize;

				while ((nsize = is.read(bufferArray)) != -1) {
					responseString.write(bufferArray, 0, nsize);
				}

				
				String returnString = responseString.toString();
				Log.d(logTag, "temp: " + returnString);

				
				JSONObject jsonData = new JSONObject(returnString);
				
				ApiResponse apiRes = ApiResponse.fromJson(jsonData);
				String reponseStatus = apiRes.getStat();
				
				if(reponseStatus.equals("ok")) {
					StatusResult statusResult = new StatusResult(0, "");
					AlbumListing response = apiRes.getResponse();
					// If the reply has no album object and getAlbum returns null, this dereference
					// throws and the general catch returns 999.
					String id = response.getAlbum().getId();
					
					// The returned object carries the caller's original name, not the URL-encoded
					// form sent in the request.
					FileObj obj = new FileObj(name, "", true, 0.0, 0l, "DWR", false);
					obj.setFileId(id);
					
					return new FileResult(statusResult, obj);
				} else {
					int errorCode = apiRes.getCode();
					String errorMessage = apiRes.getMessage();
					int err = toErrorCode(errorCode);
					StatusResult result = new StatusResult(err,
							errorMessage);
					Log.d(logTag, "createAlbum: ERROR!!, error code: "
							+ errorCode + "; error message: "
							+ errorMessage);
					return new FileResult(result, null);
				}			
				
				
			} else {
				statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.d(logTag, "createAlbum: ERROR!!, http response error code: " + statusCode);
				StatusResult result = new StatusResult(toErrorCodeFromHttp(statusCode), "");
				return new FileResult(result, null);
			}
		} catch (JSONException ex) {
			statusCode = 999;
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			Log.d(logTag, "createAlbum: "  + " ERROR!!, " + ex.getMessage());
			return new FileResult(result, null);
		} catch (IOException ex) {
			StatusResult result = new StatusResult(206, ex.getMessage());
			Log.d(logTag, "createAlbum: "  + " ERROR!!, " + ex.getMessage());
			return new FileResult(result, null);
		} catch (Exception ex) {
			if ((ex instanceof HcOperationException)) {
				statusCode = 6003;
			} else {
				statusCode = 999;
			}
			StatusResult result = new StatusResult(statusCode, ex.getMessage());
			Log.d(logTag, "createAlbum: "  + " ERROR!!, " + ex.getMessage());
			return new FileResult(result, null);
		} finally {
			httpClient.shutdown2();
		}
		
	}
}
