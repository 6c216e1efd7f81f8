/*
 * Fetches the thumbnail for one file of a ThumbnailTask's batch and runs on that task's thread
 * pool. It reads the entry's info to learn whether the entry is a folder and what its mime type
 * is. It then builds a webrelay URL for a resized photo or a video snapshot, downloads the JPEG
 * and decodes it into a Bitmap. Its exits report to the owner through sendResultCheckCancel, or on
 * success through sendCallbackMessage; both advance the owner's finished count, which the owner
 * waits on. Before each network step it checks the owner's cancel state and the shared errorCode,
 * so one I/O error stops the later sub tasks early.
 */
package com.teltario.service.cloudstorage.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.api2.GetEntryInfoRequest;
import com.teltario.service.cloudstorage.api2.GetRequest;
import com.teltario.service.cloudstorage.client.util.Base642;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.net.api.ApiConfig;
import app.net.model.ApiConstants;

class ThumbnailSubTask implements Runnable {

    /**
     * The same array is shared by every sub task of the batch; each one reads only the element at
     * its own index.
     */
    final MsgObj.FileObj[] files;
    final int index;
    final ThumbnailTask owner;
    final ApiConfig apiConfig;
    /**
     * Parsed with Integer.parseInt only when building a photo URL.
     */
    final String thumbSize;

    ThumbnailSubTask(ThumbnailTask owner, MsgObj.FileObj[] files, int index, ApiConfig apiConfig,
                     String thumbSize){
        this.owner = owner;
        this.files = files;
        this.index = index;
        this.apiConfig = apiConfig;
        this.thumbSize = thumbSize;
    }

    @Override
    public void run(){
        String entryId = files[index].getFileId();
        String mimeType = null;
        try {
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "doInBackground alder getFileId index " +
                    index + " start subTask entryId:" + entryId);

            if(owner.isCancelled()){
                if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " isCancelled ");
                owner.sendResultCheckCancel(6004);
                return;
            }else if(owner.isIoError(owner.errorCode.get())){
                if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " isIoException ");
                owner.sendResultCheckCancel(owner.errorCode.get());
                return;
            }

            HttpResponse response = (HttpResponse) new GetEntryInfoRequest(
                    owner.getClient(), apiConfig.infoRelay, apiConfig.token, "0", entryId).execute();

            if(response.getStatusLine().getStatusCode() != 200){
                if (ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + "getStatusCode is not 200");
                owner.sendResultCheckCancel(999);
                return;
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(response.getEntity().getContent());
            Element element = doc.getDocumentElement();

            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " doc: " +
                    element.getTextContent());

            NodeList statuses = element.getElementsByTagName("status");

            if (statuses.getLength() == 1 && statuses.item(0).getTextContent().equals("0")) {
                // If there is no isfolder element, item(0) returns null and the
                // NullPointerException ends in the catch below with 999.
                String isfolder = element.getElementsByTagName("isfolder").item(0).getTextContent();
                // A folder leaves mimeType null, which is reported as 999 further down.
                if (isfolder.equals("0")){
                    mimeType = element.getElementsByTagName("mimetype").item(0).getTextContent();
                }

                if(ThumbnailTask.DEBUG) {
                    // The display name is decoded only for the debug log; a decode failure here is
                    // still caught and reported as 999.
                    String displayName = element.getElementsByTagName("display").item(0).getTextContent();
                    String name = new String(Base642.decode(displayName),"UTF8");
                    Log.d("GetFileThumnail.java", "index " + index + " GetFileThumnail : name = " +
                            name + " isfolder = " + isfolder + " mimeType = " + mimeType);
                }

            } else if (statuses.getLength() == 1) {
                int errCode = ErrorCodeConverter.convertErrorCode(Integer.valueOf(statuses.item(0)
                        .getTextContent()));
                if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " statuses.getLength() == 1, errCode=" +
                        errCode);
                // compareAndSet from 0 stores only the first I/O error of the batch, so later sub
                // tasks see the same code.
                if(owner.isIoError(errCode)){
                    owner.errorCode.compareAndSet(0, errCode);
                }
                owner.sendResultCheckCancel(errCode);
                return;

            } else {
                if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " statuses.getLength() != 1, " +
                        "errCode=" + 999);
                owner.sendResultCheckCancel(999);
                return;
            }
        } catch (Exception e) {
            if (ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " HttpOperation error, " + e.toString());
            owner.sendResultCheckCancel(999);
            return;
        }

        // Checked again because the entry-info request can take a while, and another sub task may
        // have hit an error in the meantime.
        if(owner.isCancelled()){
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " isCancelled ");
            owner.sendResultCheckCancel(6004);
            return;
        }else if(owner.isIoError(owner.errorCode.get())){
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " isIoException ");
            owner.sendResultCheckCancel(owner.errorCode.get());
            return;
        }

        String url = null;
        try {
            if (null == mimeType){
                if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " mimeType is null");
                owner.sendResultCheckCancel(999);
                return;
            } else {
                //Apply the image size to the image.
                if (mimeType.indexOf("image") == 0) {
                    // For entryId "E1" and thumbSize "2", this gives "pfd=E1,st=2,pv=1", which is
                    // then Base642-encoded into the URL path.
                    String imageParamsEncodedStr = "pfd=" + entryId + "," + "st="
                            + Integer.parseInt(thumbSize) + "," + "pv=1";
                    url = "https://" + apiConfig.webRelay + "/webrelay/getresizedphoto/"
                            + apiConfig.token + "/" + Base642.encodeString(imageParamsEncodedStr, "UTF-8")
                            + ".jpg?dis=" + ApiConstants.DIS + "&ecd=1";
                } else if (mimeType.indexOf("video") == 0) {
                    String videoParamsEncodedStr = "fi=" + entryId + "," + "pv=1";
                    url = "https://" + apiConfig.webRelay + "/webrelay/getvideosnapshot/"
                            + apiConfig.token + "/" + Base642.encodeString(videoParamsEncodedStr, "UTF-8")
                            + ".jpg?dis=" + ApiConstants.DIS + "&ecd=1";
                } else {
                    if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " mimeType is invaild");
                    owner.sendResultCheckCancel(999);
                    return;
                }
            }
        } catch (UnsupportedEncodingException e) {
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " UnsupportedEncodingException");
            // A failed encoding is reported as 6002.
            owner.sendResultCheckCancel(6002);
            return;
        }


        if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " url=" + url);

        InputStream is = null ;
        try {
            HttpResponse response = (HttpResponse) new GetRequest(owner.getClient(), url).execute();
            is = response.getEntity().getContent();
            // an error reply's stream is closed below too, which gives its connection back
            if(response.getStatusLine().getStatusCode() != 200){
                if (ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + "getStatusCode is not 200");
                owner.sendResultCheckCancel(999);
                return;
            }
            // BitmapFactory.decodeStream returns null when the data cannot be decoded, which is
            // reported as 999.
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " bmp=" + bmp);
            if(bmp == null){
                owner.sendResultCheckCancel(999);
                return;
            }

            // The thumbnail is set on a copy from copyOf, not on files[index] itself.
            MsgObj.FileObj file = MsgObj.FileObj.copyOf(files[index]);
            file.setThumbnail(bmp);

            // Holding the owner's lock keeps setFileObj and the message together, so another sub
            // task cannot replace the file object before this message is sent.
            synchronized(owner){
                owner.getMsgObj().setFileObj(file);
                owner.sendCallbackMessage(1);
            }
        } catch (IllegalStateException e) {
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " IllegalStateException " + e.toString());
            owner.sendResultCheckCancel(999);
        } catch (IOException e) {
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " IOException " + e.toString());
            // A read failure is treated like code 206: it is stored if no error is there yet,
            // which stops the remaining sub tasks.
            owner.errorCode.compareAndSet(0, 206);
            owner.sendResultCheckCancel(206);
        } catch (HcOperationException e) {
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " HttpOperation error, " + e.toString());
            // a connection error code 206 is reported as 6005 and stops the remaining sub tasks
            int errCode;
            if(e.getErrorCode() == 206){
                errCode = 6005;
                owner.errorCode.compareAndSet(0, 6005);
            } else {
                errCode = e.getErrorCode();
            }
            owner.sendResultCheckCancel(errCode);
        } catch (Exception e) {
            if(ThumbnailTask.DEBUG) Log.d("GetFileThumnail.java", "index " + index + " Exception, " + e.toString());
            owner.sendResultCheckCancel(999);
        } finally{
            // Closing errors are ignored, because the result has already been reported.
            try {
                if (is != null)
                    is.close();
            } catch (Exception e){}
        }
    }
}
