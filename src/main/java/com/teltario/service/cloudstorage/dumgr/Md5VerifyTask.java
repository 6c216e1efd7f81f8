/*
 * Decides whether an already cached copy can be used instead of downloading again. In the
 * background it hashes the file at cacheData.cachePath with SHA-512 and hex-encodes the result
 * through cloud.toHexString. It then compares that text with cacheData.cacheMd5. A missing path or
 * file, an empty expected value, a read error or a mismatch all give false. Unless the task was
 * cancelled or paused, onPostExecute passes the cached path to cloud.updateDirectory on a match
 * and calls cloud.executeDownloadTask otherwise.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5VerifyTask extends AsyncTask<Void, Long, Boolean>{
    final AuCloud cloud;
    final CacheData cacheData;
    final AuCloudIoTask task;
    final MsgObj msgObj;

    Md5VerifyTask(AuCloud cloud, CacheData cacheData, AuCloudIoTask task, MsgObj msgObj) {
        this.cloud = cloud;
        this.cacheData = cacheData;
        this.task = task;
        this.msgObj = msgObj;
    }

    protected Boolean doInBackground(Void... params) {

        if( cacheData.cachePath !=null && cacheData.cachePath.length() >0  && new File(cacheData.cachePath).exists()){

            Log.d( "AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
            String md5 = null;
            MessageDigest messageDigest;
            DigestInputStream dis = null;
            try {

                messageDigest = MessageDigest.getInstance("SHA-512");
                dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), messageDigest);
                byte[] buffer = new byte[1024 * 256];

                // The loop body is empty because reading through DigestInputStream feeds each byte
                // to the digest. A cancelled run stops early, but its result is not delivered to
                // onPostExecute.
                while ( (dis.read(buffer) > 0) && !isCancelled()) { }

                byte[] digest = dis.getMessageDigest().digest();

                md5 = cloud.toHexString(digest);
                if(AuCloud.DEBUG_LOG)
                    Log.d( "AuCloud.java","md5:"+md5);
            } catch (NoSuchAlgorithmException ex) {
                Log.e("AuCloud.java", ex.toString());
            } catch (IOException ex) {
                Log.e("AuCloud.java", ex.toString());
            } catch (Exception ex) {
                Log.e("AuCloud.java", ex.toString());
            } finally {
                try {
                    // If the digest could not be created, dis is still null and the
                    // NullPointerException from close is swallowed.
                    dis.close();
                } catch (Exception e) { }
            }

            // md5 stays null after any exception, so the comparison fails and the cache is
            // rejected.
            if( cacheData.cacheMd5 != null && cacheData.cacheMd5.length() >0 && cacheData.cacheMd5.equals(md5) ){
                return true;
            }else{
                return false;
            }
        }
        else{
            return false;
        }
    }

    protected void onPostExecute(Boolean result) {
        if(AuCloud.DEBUG_LOG)
            Log.d( "AuCloud.java", "executeDownLoad result:" + result);

        task.otherOperation = null;

        if ( !task.isCancelled() && !task.isPaused()) {
            if ( result ) {
                cloud.updateDirectory(task, cacheData.cachePath);
            }
            else {
                cloud.executeDownloadTask(task, msgObj);
            }
        }
    }
}
