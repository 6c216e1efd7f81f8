/*
 * Downloads a remote file into a local file, resuming from however many bytes the local file
 * already holds. doInBackground checks free space with getAvailSpace, resolves the URL through the
 * connection, builds a fresh HTTP client with getHttpClient, and streams the response into the
 * file while reporting cumulative progress to the listener. Each run of doInBackground ends in one
 * final listener call: failure with 6004 when cancelled, completion on success, otherwise failure
 * with the recorded errorCode and errorString. The client, stream and file are released in a
 * finally block before that call is made.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.service.cloudstorage.common.StorageManagerHelper;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsDownload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class Download extends UserConnectionTask {

    private static final boolean DBG = true;
    private String srcFile;

    private HomeCloudManager.HomeCloudDownloadOpertationListener downloadListener;

    /**
     * Destination file; its current length, not the constructor offset, decides where writing
     * resumes.
     */
    private File constTmpFile;
    /**
     * Starting byte offset; set from offset in the constructor but replaced by the file length at
     * the start of doInBackground.
     */
    private long progress = 0;
    private Context context = null;
    /**
     * Expected total size in bytes of the remote file, used only for the free-space check.
     */
    private long size = 0;
    private HttpClient mHttpClient = null;
    private static int CONNECT_TIMEOUT_IN_MS = 30 * 1000;
    private static int SOCKET_TIMEOUT_IN_MS = 30 * 1000;
    /**
     * Stays 0 on a successful run, and doInBackground returns it as the task result.
     */
    private int errorCode;
    private String errorString;

    public Download(UserContext usercontext, Context context,
            File destFile, long offset, String srcFile, long size,
            HomeCloudManager.HomeCloudDownloadOpertationListener listener, HcConnection connection) {
        super(usercontext, null, null, connection);
        this.srcFile = srcFile;
        this.downloadListener = listener;
        progress = offset;
        this.constTmpFile = destFile;
        this.context = context;
        this.size = size;
    }

    @Override
    int getResponseType() {
        return 109;
    }

    @Override
    public void onError(int errCode) {
        // Forwards only the code; the message passed on is always empty.
        if (downloadListener != null) {
            downloadListener.onDownloadFailed(errCode, "");
        }
    }

    @Override
    protected Integer doInBackground(Object... arg0) {
        boolean result = false;
        if (DBG && DBG) {
            Log.d("Download.java", "Download Task start time:" + new Date(System.currentTimeMillis()));
        }
        RandomAccessFile rf = null;
        long done = 0;
        InputStream in = null;
        try {
            if (DBG) {
                Log.d("Download.java", "FilePath=" + constTmpFile.getAbsolutePath());
            }
            // Mode "rw" creates the file if it is missing and keeps any existing bytes, which is
            // what makes resuming possible.
            rf = new RandomAccessFile(constTmpFile, "rw");
            // A 3,145,728-byte partial file makes the request start at offset 3,145,728 and
            // writing continue at the file's end.
            progress = rf.length();
            rf.seek(progress);
            if (DBG) {
                Log.d("Download.java", "RandomAccessFile offset=" + progress +
                        " time:" + new Date(System.currentTimeMillis()));
            }
            // done counts all bytes in the file, earlier ones included, so progress callbacks
            // report the running total rather than only this session's bytes.
            done = 0;
            if (progress != 0) {
                done = progress;
            }
            // check size
            long size2download1024 = (size - progress) >> 10;
            if (size2download1024 > getAvailSpace(context, constTmpFile.getAbsolutePath())) {
                Log.e("Download.java", "executeDownloadFile insufficient storage");
                // result stays false, so this code and message reach the listener after the
                // finally block.
                errorCode = 3;
                errorString = "insufficient storage";
            } else {
                String srcPath = getHcConnection().getDownloadUrl(srcFile);

                mHttpClient = getHttpClient();
                // progress is handed to the request so that the server can return only the missing
                // bytes.
                getAwsDownload toDownload = new getAwsDownload(getUserContext(), mHttpClient, srcPath, progress);
                HttpResponse response = toDownload.execute();
                Log.d("Download.java", "toDownload.getStatusCode():" + toDownload.getStatusCode()
                        + " time:" + new Date(System.currentTimeMillis()));
                if (toDownload.getStatusCode() == HttpStatus.SC_OK ||
                        toDownload.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
                    // A 200 carries the whole file, so existing bytes are discarded before writing.
                    if (toDownload.getStatusCode() == HttpStatus.SC_OK && progress != 0) {
                        rf.setLength(0);
                        rf.seek(0);
                        done = 0;
                    }
                    in = response.getEntity().getContent();
                    long cnt;
                    int bufLen = 1024 * 1024;
                    byte[] buf = new byte[bufLen];
                    // Reads up to 1 MiB per pass; a read returning 0 or -1 ends the loop.
                    while ((cnt = in.read(buf, 0, bufLen)) > 0) {
                        rf.write(buf, 0, (int) cnt);
                        done += cnt;
                        downloadListener.onDownloadProgress(done);

                        // Cancellation is checked only after a chunk is written, so at most one
                        // more chunk lands in the file, and the partial file stays on disk for a
                        // later resume.
                        if (isCancelled()) {
                            Log.d("Download.java", "download cancel");
                            break;
                        }
                    }

                    // A cancel that arrives after the last chunk still leaves result false.
                    if (!isCancelled()) {
                        result = true;
                    }
                } else {
                    // Any status other than 200 or 206 is mapped to an error code, and nothing is
                    // written to the file.
                    errorCode = HcAwsErrorCoverter.converter(toDownload.getStatusCode());
                    Log.d("Download.java", "else errorCode:" + errorCode);
                }
            }
        } catch (IOException ioe) {
            Log.e("Download.java", ioe.toString());
            // Read, write and stream failures are all recorded as 206 together with the exception
            // message.
            errorCode = 206;
            errorString = ioe.getMessage();
        } catch (IllegalStateException ile) {
            Log.e("Download.java", ile.toString());
            errorCode = 206;
            errorString = ile.getMessage();
        } catch (HcOperationException hex) {
            // An operation error coded 206 is reported as 6005, and other codes pass through
            // unchanged; client-creation failures arrive here as 6003.
            if (hex.getErrCode() == 206) {
                errorCode = 6005;
            } else {
                errorCode = hex.getErrCode();
            }
            errorString = hex.getMessage();
        } catch (Exception ex) {
            Log.e("Download.java", ex.toString());
            errorCode = 999;
            errorString = ex.getMessage();
        } finally {
            // A new client is built for every run, so its connection manager is shut down here
            // whether the transfer succeeded or failed.
            if (mHttpClient != null && mHttpClient.getConnectionManager() != null) {
                Log.d("Download.java", "shut down mHttpClient");
                mHttpClient.getConnectionManager().shutdown();
                mHttpClient = null;
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // result
        Log.d("Download.java", "result:" + result +
                " errorCode:" + errorCode +
                " time:" + new Date(System.currentTimeMillis()));
        // Cancellation takes precedence over both result and any recorded error, and it overwrites
        // errorCode so that the return value matches the listener call.
        if (isCancelled()) {
            Log.d("Download.java", "isCancelled()");
            errorCode = 6004;
            downloadListener.onDownloadFailed(6004, "the connection has been canceled.");
        } else if (result) {
            downloadListener.onDownloadCompleted();
        } else {
            downloadListener.onDownloadFailed(errorCode, errorString);
        }
        return errorCode;
    }

    /**
     * get available space in KB for the volume holding path
     *
     * @param context
     * @param path
     * @return available space in KB
     */
    public long getAvailSpace(Context context, String path) {
        Log.d("Download.java", "getAvailSpace path:" + path);
        long availSpace = 0;
        try {
            boolean bMediaMounted = false;

            if (path == null || path.length() == 0) {
                return 0;
            }

            if (bMediaMounted != true) {
                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Object[] storageVolume = StorageManagerHelper.getVolumeList(mStorageManager);

                if (storageVolume != null) {
                    for (int i = 0; i < storageVolume.length; i++) {
                        if (DBG) {
                            Log.d("Download.java", "storageVolume[i]:" + storageVolume[i]);
                        }
                        boolean bEmulated = StorageVolumeHelper.isEmulated(storageVolume[i]);
                        String storageVolumePath = StorageVolumeHelper.getPath(storageVolume[i]);
                        boolean bRemovable = StorageVolumeHelper.isRemovable(storageVolume[i]);
                        if (bEmulated && (path.startsWith("/sdcard") || (storageVolumePath != null && path.startsWith(storageVolumePath)))) {
                            final StatFs mStatFs = new StatFs(storageVolumePath);
                            // Shifts before multiplying to stay in KB: 2,097,152 free blocks of
                            // 4096 bytes give 2048 * 4096 = 8,388,608 KB. Fewer than 1024 free
                            // blocks yield 0, which falls through to the parent-directory check
                            // below.
                            availSpace = (mStatFs.getAvailableBlocks() >> 10) * mStatFs.getBlockSize();
                            if (DBG) {
                                Log.d("Download.java", "isEmulated getAvailSpace MEDIA_MOUNTED availSpace: "
                                        + availSpace + "KB");
                            }
                            break;
                        } else if (bRemovable == true
                                    && (path.startsWith("/Removable/MicroSD")
                                        || path.startsWith("/storage/MicroSD")
                                        || path.startsWith("/storage/sdcard1"))
                                    && storageVolumePath != null
                                    && (storageVolumePath.equals("/Removable/MicroSD")
                                        || storageVolumePath.equals("/storage/MicroSD")
                                        || storageVolumePath.equals("/storage/sdcard1"))) {
                                    final StatFs mStatFs = new StatFs(storageVolumePath);
                                    availSpace = (mStatFs.getAvailableBlocks() >> 10) * mStatFs.getBlockSize();
                                    if (DBG) {
                                        Log.d("Download.java", "isRemovable getAvailSpace MEDIA_MOUNTED"
                                                                     + " availSpace: " + availSpace + "KB");
                                    }
                                    break;
                        } else if (storageVolumePath!= null&& storageVolumePath.contains("USB")
                                && path.startsWith(storageVolumePath)) {
                            File file = new File(storageVolumePath);
                            final long usableSize = file.getUsableSpace();
                            // getUsableSpace returns bytes; shifting right by 10 converts the
                            // value to KB.
                            availSpace = usableSize >> 10;
                            if (DBG) {
                                Log.d("Download.java", "getAvailSpace usb MEDIA_MOUNTED"
                                                               + " availSpace: " + availSpace + "KB");
                            }
                            break;
                        }
                    }
                } else {
                    Log.e("Download.java", "getAvailSpace storageVolume is null when calling initEnvironment()");
                }

            }

        } catch (Exception e) {
            Log.e("Download.java", "getAvailSpace exception:" + e.toString());
        }

        if (availSpace == 0) {
            try {
                File file = new File(path);
                // Uses the parent because the target file may not exist yet; a path with no parent
                // throws here, is caught, and leaves the result at 0.
                file = file.getParentFile();
                final long usableSize = file.getUsableSpace();

                availSpace = usableSize >> 10;
            } catch (Exception e) {
                Log.e("Download.java", "getAvailSpace 11 exception:" + e.toString());
            }
        }
        Log.d("Download.java", "getAvailSpace availSpace: " + availSpace + "KB");
        return availSpace;
    }

    /**
     * getHttpClient
     *
     * @return httpClient
     * @throws HcOperationException
     */
    private HttpClient getHttpClient() throws HcOperationException {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_IN_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_IN_MS);
        ConnManagerParams.setMaxTotalConnections(params, 100);
        /*
         * Use protocol version http/1.1
         */
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null parameters gives an empty key store to pass to the factory
            // constructor.
            trustStore.load(null, null);
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception ex) {
            Log.e("Download.java", "getHttpClient() Exception:" + ex.toString());
            throw new HcOperationException(6003,
                    ex.getLocalizedMessage());
        }
    }

    /**
     * Socket factory whose two createSocket overrides hand socket creation to its own TLS context
     * instead of the base class, so every socket it makes comes from that context's factory.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                                                                  KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                                                                                                       UnknownHostException {
            // Wraps an already connected socket in TLS for the given host and port; autoClose
            // decides whether closing the TLS socket also closes the inner one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket that the caller then connects.
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
