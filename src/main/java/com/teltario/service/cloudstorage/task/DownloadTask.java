/*
 * Downloads a URL into a local file, resuming from the file's current length. runInBackground
 * opens the file and checks free space in KB with getAvailableSpace. It then gets the download URL
 * from the session and issues the request through a client from createHttpClient. The body is
 * written in 1 MiB chunks, with progress reported after each chunk and cancellation checked after
 * each chunk. Failures become integer error codes, and the listener gets exactly one onSuccess or
 * onError per run.
 */
package com.teltario.service.cloudstorage.task;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcDownloadCallback;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.api2.AwsDownloadRequest;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadTask extends MessengerTask {

	private Context context = null;
	/**
	 * Replaced by the file's length at the start of runInBackground, so the value given to the
	 * constructor is not used for the request.
	 */
	private long offset = 0;
	private File file = null;
	private String url = null;
	/**
	 * Expected total size in bytes, compared against the resume offset to estimate the space still
	 * needed.
	 */
	private long fileSize = 0;
	private HcDownloadCallback listener2;
	private boolean verbose = true;
	/**
	 * Created per run and shut down and cleared in runInBackground's finally block.
	 */
	private HttpClient httpClient = null;

	/**
	 * Stays 0 unless a failure sets it, so a successful run returns 0.
	 */
	private int errorCode;
	private String errorMessage;

	/**
	 * Static, so every instance uses the same connect and read timeouts, in milliseconds.
	 */
	private static int connectTimeoutMs = 30000;
	private static int readTimeoutMs = 30000;

	public DownloadTask(CloudClient client,Context context,File file,long offset,String url,long size,HcDownloadCallback listener,HcConnection session)
	{
		super(client, null,null, session);
		this.url=url;
		this.listener2 = listener;
		this.offset=offset;
		this.file = file;
		this.context = context;
		this.fileSize = size;
	}

	/**
	 * Builds a fresh client for each download; runInBackground shuts its connection manager down when
	 * done. Any setup failure is reported as 6003.
	 */
	private HttpClient createHttpClient() throws HcOperationException
			{
				final HttpParams httpParams = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(
						httpParams,
						connectTimeoutMs);

				HttpConnectionParams.setSoTimeout(
						httpParams,
						readTimeoutMs);

				ConnManagerParams.setMaxTotalConnections(
						httpParams,
						100);

				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

				try {
					// An empty keystore satisfies the SSLSocketFactory constructor; trust itself
					// is decided by TlsSocketFactory's own context.
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);

					SSLSocketFactory sf = new TlsSocketFactory(trustStore);
					// TlsSocketFactory calls this verifier itself for layered sockets.
					sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", sf, 443));
					// Create an HttpClient with the ThreadSafeClientConnManager.
					// This connection manager must be used if more than one thread will
					// be using the HttpClient.
					ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

					return new DefaultHttpClient(cm, httpParams);
				} catch (Exception e) {
					Log.e("Download.java", "getHttpClient() Exception:" + e.toString());
					throw new HcOperationException(6003, e.getLocalizedMessage());
				}
			}

	@Override
	int getMessageType() {
		return 109;
	}

	/**
	 * Returns free space in KB for the volume that holds path, or 0 for a null or empty path. The
	 * loop stops at the first match: an emulated volume matched by /sdcard or its own path prefix,
	 * a removable volume at one of three fixed mount paths, or a volume whose path contains "USB"
	 * and prefixes path. If nothing matched or the result is 0, it falls back to the parent
	 * directory's usable space.
	 */
	public long getAvailableSpace(Context context,String path)
	{
		Log.d("Download.java", "getAvailSpace path:" + path);
		long availSpace = 0;
		String volumePath = null;
		try {
			if (path == null || path.length() == 0) 
				return 0;

			// The local starts as null, so the system service is looked up on every call.
			StorageManager storageManager = null;
			if (storageManager == null)
				storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Object[] storageVolume = StorageVolumeHelper.getVolumeList(storageManager);
			// According the storage volume list and path to check it is in internal or external state 
			if (storageVolume != null) {
				for (int i = 0; i < storageVolume.length; i++) {
					if (verbose) {
						Log.d("Download.java","storageVolume[i]:"+ storageVolume[i]);
					}
					boolean isEmulated = StorageVolumeHelper.isEmulated(storageVolume[i]);
					volumePath = StorageVolumeHelper.getPath(storageVolume[i]);//ex, /storage/emulated/0
					boolean isRemovable = StorageVolumeHelper.isRemovable(storageVolume[i]);

					if (isEmulated && 
							(path.startsWith("/sdcard") || (volumePath != null && path.startsWith(volumePath)))) { 
						StatFs fsState = new StatFs(volumePath);
						// Shifting before multiplying yields KB: 2,097,152 free blocks >> 10 =
						// 2048, and 2048 × 4096-byte blocks = 8,388,608 KB (8 GiB). Fewer than
						// 1024 free blocks gives 0, which triggers the fallback.
						availSpace = fsState.getAvailableBlocks() >> 10;
						availSpace = (fsState.getBlockSize() * (int) availSpace);
						if (verbose) {
							Log.d("Download.java","isEmulated getAvailSpace MEDIA_MOUNTED availSpace: " + availSpace
									+ "KB");
						}
						break;
					} else if(isRemovable && 
							(path.startsWith("/Removable/MicroSD") ||
									path.startsWith("/storage/MicroSD") ||
									path.startsWith("/storage/sdcard1"))) {

						if (volumePath != null && (volumePath.equals("/Removable/MicroSD") || 
								volumePath.equals("/storage/MicroSD") || 
								volumePath.equals("/storage/sdcard1"))) {
							StatFs fsState = new StatFs(volumePath);
							availSpace = fsState.getAvailableBlocks() >> 10;
							availSpace = (fsState.getBlockSize() * (int) availSpace);
							if (verbose) {
								Log.d("Download.java","isRemovable getAvailSpace MEDIA_MOUNTED availSpace: "
										+ availSpace + "KB");
							}
							break;
						}
					} 
					// This runs for every volume the branches above did not break on, including
					// unmatched emulated or removable ones.
					if (volumePath != null && volumePath.contains("USB")) {
						if (path.startsWith(volumePath)) {
							File file = new File(volumePath);
							availSpace = file.getUsableSpace() >> 10; //bytes to KB

							if (verbose) {
								Log.d("Download.java","getAvailSpace usb MEDIA_MOUNTED availSpace: "
										+ availSpace + "KB");
							}
							break;
						}
					}
				}
			} else {
				Log.e("Download.java","getAvailSpace storageVolume is null when calling initEnvironment()");
			}
		} catch (Exception e) {
			Log.e("Download.java","getAvailSpace exception:"+ e.toString());
		}

		if( availSpace == 0) {
			try {	
				// getParentFile returns null for a path with no parent; the resulting exception is
				// logged and 0 is returned.
				File file = new File(path).getParentFile();
				availSpace = file.getUsableSpace() >> 10;
			} catch (Exception e) {
				Log.e("Download.java","getAvailSpace 11 exception:"+ e.toString());
			}
		}
		Log.d("Download.java","getAvailSpace availSpace: "
				+ availSpace + "KB");
		return availSpace;
	}

	@Override
	protected Integer runInBackground(Object ... args) {
		if (verbose) {
			if (verbose)
				Log.d("Download.java", "Download Task start time:" + new Date(System.currentTimeMillis()));
		}
		InputStream responseStream = null;
		boolean result = false;
		RandomAccessFile rf = null;

		try {
			if (verbose) {
				Log.d("Download.java", "FilePath="+file.getAbsolutePath());
			}
			// Mode "rw" creates the file if it is missing, and the resume offset is whatever is
			// already on disk.
			rf = new RandomAccessFile(file, "rw");
			this.offset = rf.length();
			rf.seek(offset);

			if (verbose) {
				Log.d("Download.java", "RandomAccessFile offset=" + offset 
						+ " time:" + new Date(System.currentTimeMillis()));
			}
			// Progress counts total bytes in the file, not only bytes received by this request.
			long downloadedBytes =0;
			if (offset != 0)
				downloadedBytes = offset;

			// Remaining size and available space are both compared in KB.
			if (((this.fileSize - this.offset)>>10) > getAvailableSpace(context, file.getAbsolutePath())) {
				Log.e("Download.java", "executeDownloadFile insufficient storage");
				errorCode = 3;
				errorMessage = "insufficient storage";
				result = false;
			} else {
				String downloadUrl = getSession().getDownloadUrl2(url);
				httpClient = createHttpClient(); 
				// The offset goes into the request, and both 200 and 206 responses are accepted
				// below.
				AwsDownloadRequest toDownload = new AwsDownloadRequest(getClient(), httpClient, downloadUrl, offset);
				HttpResponse response = (HttpResponse)toDownload.executeSimple();
				Log.d("Download.java", "toDownload.getStatusCode():"+toDownload.getStatusCode()
						+ " time:" + new Date(System.currentTimeMillis()));
				if(toDownload.getStatusCode() != 200 && toDownload.getStatusCode() != 206 ) {
					// errorMessage is not set on this path, so it keeps whatever value it already
					// had.
					errorCode = ErrorCodeConverter.convertErrorCode(toDownload.getStatusCode());
					Log.d("Download.java","else errorCode:"+errorCode);
					result = false;
				} else {
					responseStream = response.getEntity().getContent();
					// A 200 carries the whole body, so the file is rewritten from its start.
					if (toDownload.getStatusCode() == 200 && offset != 0) {
						// Truncating below the file pointer moves the pointer to the new length,
						// so writing restarts at byte 0.
						rf.setLength(0);
						downloadedBytes = 0;
					}

					byte[] byteArr = new byte[1048576];
                	while (true) {

               	    	int readBytes = responseStream.read(byteArr, 0, byteArr.length);
  
                	    // End of stream (-1) ends the loop; a 0-byte read is treated the same way.
                	    if (readBytes <= 0)
                   	    	break;

                	    rf.write(byteArr, 0, readBytes);

                        downloadedBytes += readBytes;

                        listener2.onProgress(downloadedBytes);
                
                        // Up to one buffer is written after cancellation is requested, and result
                        // then stays false.
                        if(isCancelled()){
                        	Log.d("Download.java", "download cancel");
                        	break ;
                        }
                    }
                	if(!isCancelled()){
                		result = true;
                	}

				}
			}
		} catch (IOException e) {
			Log.e("Download.java", e.toString());
			// This 206 is an internal error code for I/O failures, not the HTTP status.
			errorCode = 206;
			errorMessage = e.getMessage();
			result = false;
		} catch (IllegalStateException e) {
			Log.e("Download.java", e.toString());
			errorCode = 206;
			errorMessage = e.getMessage();
			result = false;
		} catch (HcOperationException e) {

			if (e.getErrorCode() == 206) {
				// An HcOperationException carrying 206 is reported as 6005, the same mapping
				// GetDeviceListTask uses.
				errorCode = 6005;
			} else {
				errorCode = e.getErrorCode();
			}

			errorMessage = e.getMessage();
			result = false;
		} catch (Exception e) {
			Log.e("Download.java", e.toString());
			errorCode = 999;
			errorMessage = e.getMessage();
			result = false;
		} finally {
			// Shutting down the per-run connection manager releases its connections. Close
			// failures below are only printed, so they never replace the result.
			if(httpClient != null && httpClient.getConnectionManager() != null) {
				Log.d("Download.java", "shut down mHttpClient");
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}

			if(responseStream != null) {
				try {
					responseStream.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(rf != null) {
				try {			
					rf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		//fire Callback
		Log.d("Download.java", "result:" + result + " errorCode:" + errorCode
		+ " time:" + new Date(System.currentTimeMillis()));

		// Cancellation is reported as 6004 ahead of any stored error code.
		if(isCancelled()){
			Log.d("Download.java", "isCancelled()");
			listener2.onError(6004, "the connection has been canceled.");
			return 6004;
		}

		if(result) {
			listener2.onSuccess();
		}
		else{
			listener2.onError(errorCode,errorMessage);
		}
		return errorCode;
	}


	@Override
	public void reportError(int errorCode) {
		if (listener2 != null) {
			// Reports with an empty message, unlike runInBackground.
			listener2.onError(errorCode, "");
		}
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return runInBackground(args);

	}
}
