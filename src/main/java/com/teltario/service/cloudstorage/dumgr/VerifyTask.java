/*
 * Checks whether a cached copy of a file can be reused instead of downloading it again. verifyMd5
 * runs in the background, hashing the file at cacheData.cachePath and comparing the hex digest
 * with cacheData.cacheMd5. onVerifyComplete then clears task.thumbnailTask. Unless the task was
 * cancelled or paused, it hands the task to drive.copyFromCache on a match or to
 * drive.executeDownloadFile otherwise.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class VerifyTask extends AsyncTask<Void, Void, Boolean> {
    final CacheData cacheData;
    final SkyDriveIOTask task;
    final com.microsoft.live.LiveConnectClient client;
    final SkyDrive drive;

    VerifyTask(SkyDrive skydrive, CacheData cacheData, SkyDriveIOTask task, com.microsoft.live.LiveConnectClient client){
        this.drive = skydrive;
        this.cacheData = cacheData;
        this.task = task;
        this.client = client;
    }


    /**
     * Despite the name, the digest is SHA-512, encoded by drive.toHexString. cacheData.cacheMd5 must
     * hold the same encoding to match.
     */
    protected Boolean verifyMd5(Void... params) {
        String md5 = null;
        // A null, empty or missing cache path returns false without hashing, which leads to a
        // fresh download.
        if(cacheData.cachePath != null && cacheData.cachePath.length()>0 && new File(cacheData.cachePath).exists()){
            Log.d("SkyDrive.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
            DigestInputStream dis = null;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                dis = new DigestInputStream(new FileInputStream(new File(
                        cacheData.cachePath)), md);
                byte[] buffer = new byte[262144];
                while (dis.read(buffer) > 0 && !isCancelled());
                byte[] digest = dis.getMessageDigest().digest();
                md5 = drive.toHexString(digest);
                if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "md5:" + md5);
            } catch (NoSuchAlgorithmException e) {
                Log.e("SkyDrive.java", e.toString());
            } catch (IOException e) {
                Log.e("SkyDrive.java", e.toString());
            } catch (Exception e) {
                Log.e("SkyDrive.java", e.toString());
            } finally {
                try {
                    dis.close();
                } catch (Exception e2) {
                }
            }
            // Any exception leaves md5 null, and a null or empty stored hash never matches, so
            // both cases count as not verified.
            if(cacheData.cacheMd5 != null && cacheData.cacheMd5.length()>0 && cacheData.cacheMd5.equals(md5)){
                return true;
            }
        }
        return false;
    }


    protected void onVerifyComplete(Boolean result){
        if(SkyDrive.debugEnabled) Log.d("SkyDrive.java", "executeDownLoad result:" + result);

        // Cleared before the cancel/pause check, so the reference is dropped even when the task
        // stops here.
        task.thumbnailTask = null;
        if(task.isCancelled() || task.isPaused()) return;

        // A verified cache is copied into place; otherwise the file is downloaded with the same
        // client.
        if(result){
            drive.copyFromCache(task, cacheData.cachePath);
        }else{
            drive.executeDownloadFile(task, client);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return verifyMd5(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onVerifyComplete(result);
    }

}
