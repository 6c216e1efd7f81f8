package com.teltario.service.cloudstorage.googleDrive;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.a.a.c.v;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs Drive searches for one media category and streams the results back page by page as 119
 * replies.
 */
public class GoogleDriveService extends TaskScheduler{
	private static GoogleDriveService instance = null;
	/**
	 * the handler the response messages are sent to
	 */
	private Handler handler;
	/**
	 * messenger that receives the auth result notification
	 */
	private static Messenger clientMessenger;
	/**
	 * notify auth result only once
	 */
	private boolean authNotified;
	/**
	 * 300000 * 60 = 18,000,000 ms, which is five hours. This offset is added to the current time
	 * for each file entry.
	 */
	private static long expiryMillis = 300000 * 60;

	static final String[] audioMimeTypes = {"audio/mpeg", "audio/midi", "audio/xmf", "audio/vorbis", "audio/x-wav", "audio/flac", "application/x-flac"};
    static final String[] imageMimeTypes = {"image/gif", "image/png", "image/jpeg", "image/bmp"};
    static final String[] videoMimeTypes = {"video/x-msvideo", "video/mp4", "video/mpeg", "video/m4v", "video/quicktime",
            "video/x-matroska", "video/vcd", "video/svcd", "video/x-pn-realaudio", "video/divx", "video/x-ms-wmv", "video/3gpp", "video/flv"};

	/**
	 * search all media files
	 */
	final Object searchAllMediaFiles(MsgObj mi, Messenger messenger) {

		String mediaType = mi.i();
		// A request without a media type is answered with error 5 and no search is made.
		if (mediaType == null) {
			DebugLog.logVerbose("GoogleDriveService",
					"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
					true);
			DebugLog.logVerbose("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(mi, messenger, 119, 5);
			return null;
		}

		String[] contentTypes;

		// media category codes: 101 audio, 102 image, 103 video
		switch (Integer.valueOf(mediaType)) {
		case 101:
			contentTypes = audioMimeTypes;
			break;
		case 102:
			contentTypes = imageMimeTypes;
			break;
		case 103:
			contentTypes = videoMimeTypes;
			break;
		default:
			contentTypes = null;
			break;
		}

		if (contentTypes == null) {
			DebugLog.logVerbose("GoogleDriveService",
					"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
					true);
			DebugLog.logVerbose("GoogleDriveService", "---------\terrMsg: 5 ---------", true);
			sendError(mi, messenger, 119, 5);
			return null;
		}

		int errCode = 0;
		com.google.a.b.a.a_2 service = createDriveService(mi.a()
				.g());
		// If no Drive service could be created for the account, error 999 is sent.
		if (service != null) {
			int pageNumber = 0;
			// caches the info fetched per id so each one is requested only once
			HashMap<String, Object[]> infoMap = new HashMap<String, Object[]>();
			for (int j = 0; j < contentTypes.length; j++) {
				DebugLog.logVerbose("GoogleDriveService", "J num: " + j + "; content: " + contentTypes[j]);
				String content = "mimeType = '" + contentTypes[j] + "'";
				// The query looks like: trashed = false and mimeType = 'image/png'. Each MIME type
				// is searched separately, one after another.
				content = "trashed = false and " + content;

				com.google.a.b.a.k request = null;

				try {
					request = service.k().a().c(content);
				} catch (com.google.a.a.b.a.a.b.a.e_2 e) {
					DebugLog.logVerbose("GoogleDriveService",
							"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
							true);
					DebugLog.logVerbose("GoogleDriveService",
							"---------\terrMsg: 2 ---------", true);
					// Building the query failed before the next page was read, so the error is
					// reported with the page number that page would have had.
					sendReply(mi, messenger, 119, 2, pageNumber + 1, true);
					return null;
				} catch (com.google.a.a.b.b.c_2 e) {
					int requestErrCode;
					com.google.a.a.b.b.a_2 apiException = e
							.a();
					if (apiException != null) {
						int c = apiException.a();
						String m = apiException.b();
						DebugLog.logVerbose("GoogleDriveService",
								"GoogleJsonResponseException, errCode: " + c
										+ "; errMsg: " + m);
						requestErrCode = mapErrorCode(c, m);
					} else {
						requestErrCode = 999;
					}
					if (requestErrCode != 0) {
						DebugLog.logVerbose("GoogleDriveService",
								"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
								true);
						DebugLog.logVerbose("GoogleDriveService",
								"---------\terrMsg: " + requestErrCode + " ---------", true);
						sendReply(mi, messenger, 119, requestErrCode, pageNumber + 1, true);
						return null;
					}
				} catch (v e) {
					DebugLog.logVerbose("GoogleDriveService",
							"HttpResponseException, errCode: " + e.b()
									+ "; errMsg: " + e.getMessage());
					DebugLog.logVerbose("GoogleDriveService",
							"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
							true);
					DebugLog.logVerbose("GoogleDriveService",
							"---------\terrMsg: 999 ---------", true);
					sendReply(mi, messenger, 119, 999, pageNumber + 1, true);
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					DebugLog.logVerbose("GoogleDriveService",
							"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
							true);
					DebugLog.logVerbose("GoogleDriveService",
							"---------\terrMsg: 206 ---------", true);
					sendReply(mi, messenger, 119, 206, pageNumber + 1, true);
					return null;
				}

				// Each request asks for up to 200 entries per page.
				request.a(Integer.valueOf(200));

				boolean hasNextPage;
				do {
					DebugLog.logVerbose("GoogleDriveService", "start---j: " + j);

					boolean noMediaFile = false;
					hasNextPage = false;
					// -1 until the page was read successfully
					int pageStatus = -1;
					// A fresh reply is built for each page, copying the request's account and the
					// two fields set below.
					MsgObj reply = new MsgObj(mi.a());
					reply.a(mi.i());
					reply.b(mi.l());

					int tempNum = 0;

					com.google.a.b.a.a.p mediaFiles = null;
					try {
						mediaFiles = request.e();
						hasNextPage = false;
						if (mediaFiles.b() != null
								&& mediaFiles.b().length() > 0) {
							hasNextPage = true;
						}

						DebugLog.logVerbose("GoogleDriveService", "size: "
								+ (mediaFiles.a() == null ? 0 : mediaFiles.a().size()));

						// A missing file list counts the same as an empty one.
						if (mediaFiles.a() == null
								|| (mediaFiles.a() != null && mediaFiles
										.a().size() <= 0)) {
							noMediaFile = true;
							DebugLog.logVerbose("GoogleDriveService", "size: 0");
						} else {

							ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();

							Object[] info = null;
							for (int i = 0; i < mediaFiles.a().size(); i++) {
								com.google.a.b.a.a.j meFile = (com.google.a.b.a.a.j) mediaFiles.a().get(i);
								info = null;
								com.google.a.b.a.a.r permissions = meFile
										.p();
								String role = null;
								if (permissions != null) {
									role = permissions.a();
								}

								// Only files whose permission role is "owner" and that list at
								// least one owner are reported. Because of this, a non-empty page
								// can still yield no files.
								if (role != null && role.equals("owner")
										&& meFile.m() != null
										&& meFile.m().size() > 0) {

                                    boolean isFolder = FileTreeBuilder
                                            .isFolder(meFile);

                                    long modifiedTime = 0;
                                    if (meFile.h() != null) {
                                        modifiedTime = meFile.h();
                                    }

									String id = meFile.b();
									String parentID = meFile.n();
									// The first owner entry decides which cached owner details
									// this file receives.
									String userID = ((com.google.a.b.a.a.q) meFile.m().get(0))
										.a();

									long offlineSize = 0;
									com.google.a.a.f.v vOffline = meFile
										.l();
									if (vOffline != null) {
										offlineSize = vOffline.a();
									}

									MsgObj.FileObj file = new MsgObj.FileObj(
										meFile.o(), null,
										isFolder, modifiedTime,
										offlineSize, isFolder ? "DWR" : "-WR",
										false);
									file.c(meFile.i());
									file.b(meFile.n() != null);
									file.d(userID);
									file.e(id);
									file.f(parentID);
									file.f(System.currentTimeMillis()+expiryMillis);
									Log.d("GoogleDriveService", "EXPIRES TIME: "+System.currentTimeMillis()+expiryMillis);

									file.i(meFile
											.k());
									com.google.a.b.a.a.k metadata = meFile
											.j();

                                    if (metadata != null) {
                                        int w = 0;
                                        int rotation = 0;

                                        if (metadata.c() != null) {
                                            w = metadata.c();
                                        }

                                        if (metadata.i() != null) {
                                            rotation = metadata.i();
                                        }
                                        MsgObj.ImageObj metaObj = new MsgObj.ImageObj(
                                                rotation, w
                                        );

                                        String make = metadata.a();
                                        String model = metadata.b();
                                        metaObj.a(make);
                                        metaObj.b(model);

                                        com.google.a.b.a.a.l loc = metadata.h();
                                        if (loc != null) {

                                            Double d = loc.b();
                                            if (d != null) {
                                                metaObj.a(d);
                                            }

                                            d = loc.c();
                                            if (d != null) {
                                                metaObj.b(d);
                                            }

                                            d = loc.a();
                                            if (d != null) {
                                                metaObj.c(d);
                                            }
                                        }

                                        file.a(metaObj);
                                    }

                                    long quotaSize = 0;
                                    com.google.a.a.f.v vSize = meFile
                                            .a();
                                    if (vSize != null) {
                                        quotaSize = vSize
                                                .a();
                                    }
                                    file.c(quotaSize);

                                    // The per-owner details are cached by the first owner's id. A
                                    // remote lookup happens only the first time an owner is seen
                                    // during the whole search. tempNum counts those lookups for
                                    // the current page.
                                    info = infoMap.get(userID);

                                    if (info == null) {
                                        try {
                                            tempNum++;
                                            meFile = service.k()
                                                    .a(userID).e();

                                            long thumbSize = 0;
                                            vSize = meFile
                                                    .l();
                                            if (vSize != null) {
                                                thumbSize = vSize
                                                        .a();
                                            }

                                            quotaSize = 0;
                                            vSize = meFile
                                                    .a();
                                            if (vSize != null) {
                                                quotaSize = vSize
                                                        .a();
                                            }

                                            info = new Object[]{
                                                    meFile.o(),
                                                    Long.valueOf(thumbSize),
                                                    Long.valueOf(quotaSize)
                                            };

                                            infoMap.put(userID, info);
                                        } catch (IOException e) {
                                            DebugLog.logVerbose(
                                                    "GoogleDriveService",
                                                    "!!!!!!!!!!!!!!!!!!!!IOException!!!!!!!!!!!!!!!!!!!!!!!!"
                                                            + e.getMessage());
                                            // The exception is rethrown so the page-level handlers
                                            // below turn it into an error code for the whole page.
                                            throw e;
                                        } catch (Exception e) {
                                            DebugLog.logVerbose(
                                                    "GoogleDriveService",
                                                    "!!!!!!!!!!!!!!!!!!!!Exception!!!!!!!!!!!!!!!!!!!!!!!!"
                                                            + e.getMessage());
                                            // Same as above: the whole page fails with a mapped
                                            // error code rather than skipping one file.
                                            throw e;
                                        }
                                    }

                                    if (info != null) {
                                        file.g((String) info[0]);
                                        file.d((Long) info[1]);
                                        file.e((Long) info[2]);
                                    } else {
                                        DebugLog.logVerbose(
                                                "GoogleDriveService",
                                                "!!!!!!!!!!!!!!!!!!!!INFO IS NULL!!!!!!!!!!!!!!!!!!!!!!!!");
                                    }

                                    files.add(file);
                                }
                            }

							int s = files.size();
							if (s > 0) {
								reply.a(files
										.toArray(new MsgObj.FileObj[s]));
								// A page with entries but no owned files is treated like an empty
								// page.
								noMediaFile = false;
							} else {
								DebugLog.logVerbose("GoogleDriveService", "size: 0");
								noMediaFile = true;
							}
						}

						pageStatus = 1;
						// The next page token is fed back into the same request. When the token is
						// null or empty, hasNextPage is already false and the do-loop ends.
						request.d(mediaFiles
								.b());

						// The auth result is reported once per instance, on the first page read
						// successfully, and not again for later searches.
						if (!authNotified) {
                            authNotified = true;
                            Message msg = Message.obtain(null, 1004);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("auth_result", 1);
                            bundle.putSerializable("account_name",
                                    mi.a().g());
                            msg.setData(bundle);

                            try {
                                GoogleDriveService.clientMessenger
                                        .send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

						// errCode is reset after every successful page, so the final return value
						// reflects only the last page read.
						errCode = 0;
						pageStatus = 1;

                    } catch (com.google.a.a.b.a.a.b.a.e_2 e) {
                        DebugLog.logVerbose("GoogleDriveService", e.toString());
                        return e;
                    } catch (com.google.a.a.b.b.c_2 e) {
                        DebugLog.logVerbose("GoogleDriveService", e.toString());
                        com.google.a.a.b.b.a_2 apiException = e
                                .a();
                        if (apiException != null) {
                            int c = apiException.a();
                            String m = apiException.b();
                            DebugLog.logVerbose("GoogleDriveService",
                                    "GoogleJsonResponseException, errCode: " + c
                                            + "; errMsg: " + m);
                            errCode = mapErrorCode(c, m);
                        } else {
                            errCode = 999;
                        }
                    } catch (v e) {
                        DebugLog.logVerbose("GoogleDriveService", e.toString());
                        DebugLog.logVerbose("GoogleDriveService",
                                "HttpResponseException, errCode: " + e.b()
                                        + "; errMsg: " + e.getMessage());
                        errCode = 999;
                    } catch (IOException e) {
                        DebugLog.logVerbose("GoogleDriveService", e.toString());
                        e.printStackTrace();
                        errCode = 206;
                    } catch (Exception e) {
                        DebugLog.logError("GoogleDriveService", e.toString());
                        e.printStackTrace();
                        errCode = 999;
                    }

                    // A reply goes out only for a page that produced files, or for any page of the
                    // last MIME type. Pages of earlier types that end up empty are skipped, so the
                    // client never sees a blank page in the middle of the sequence. A failed read
                    // leaves noMediaFile false, so the error is always sent.
                    if (!noMediaFile
                            || j == contentTypes.length - 1) {

                        DebugLog.logVerbose("GoogleDriveService", "TEMPNUM: " + tempNum);

                        // The page number counts only the replies actually sent, and it keeps
                        // running across all MIME types. It starts at 1.
                        pageNumber++;
                        reply.f(pageNumber);

                        // A page is marked as the end page when its read failed, or when it is the
                        // last MIME type and there is no next page token. Every other page tells
                        // the client more is coming.
                        if (pageStatus != -1
                                && (j != contentTypes.length - 1 || hasNextPage)) {
                            reply.b(false);
                        } else {
                            reply.b(true);
                        }

                        reply.b(errCode);
                        reply.a(pageStatus);

								// The reply goes to this service's handler, with replyTo set to
								// the client's messenger.
								Message msg = Message.obtain(null,
										119, reply);
								msg.replyTo = messenger;
								DebugLog.logVerbose(
										"GoogleDriveService",
										"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
										true);
								DebugLog.logVerbose(
										"GoogleDriveService",
										"---------\terrMsg: "
												+ reply.j()
												+ " ---------",
										true);
								DebugLog.logVerbose(
										"GoogleDriveService",
										"---------\tpage Number: "
												+ reply.v()
												+ " ---------",
										true);
								DebugLog.logVerbose(
										"GoogleDriveService",
										"---------\tis end page: "
												+ reply.w()
												+ " ---------",
										true);
								handler.sendMessage(msg);
                    }

					// Stop the whole search after a failed page; its error reply has already been
					// sent above.
					if (pageStatus == -1) {
						return null;
					}

					DebugLog.logVerbose("GoogleDriveService", "end---j: " + j);

				} while (hasNextPage);
			}

		} else {
			DebugLog.logVerbose("GoogleDriveService",
					"GoogleDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES",
					true);
			DebugLog.logVerbose("GoogleDriveService", "---------\terrMsg: 999 ---------", true);

			sendError(mi, messenger, 119, 999);
			return null;
		}

		// The result is true only if the last page was read without an error.
		return errCode == 0;
	}
	
}
