/*
 * Creates a remote folder for an upload task on a background thread and, on the main thread,
 * records the outcome on the task. doInBackground posts the folder name to the task's destination
 * path. If that name already exists, it posts again with a time suffix. Any error is turned into
 * errorCode and errorMessage through the drive's transformErrorCode or fixed values. onPostExecute
 * then either stores the new folder id, points later child items at it and restarts the task, or
 * marks the task with status 6 and may remove its group.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.skydrive.CloudFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

class NewUploadTask extends AsyncTask<Void, Void, String> {
    final File file;
    final com.microsoft.live.LiveConnectClient liveClient;
    final SkyDriveIOTask uploadTask;
    /**
     * Stays 0 unless an error path assigns it; onPostExecute maps it to a state when the result is
     * null.
     */
    private int errorCode;
    private String errorMessage;
    final SkyDrive drive;

	NewUploadTask(SkyDrive drive, File file, com.microsoft.live.LiveConnectClient liveClient,
            SkyDriveIOTask uploadTask) {
		super();
		this.drive = drive;
		this.file = file;
		this.liveClient = liveClient;
		this.uploadTask = uploadTask;
	}

	@Override
    protected String doInBackground(Void... params) {
        String result = null;
        try {
            // The folder is requested by posting a JSON body that holds only its name to the
            // task's destination path.
            JSONObject folderData = new JSONObject();
            folderData.put("name", file.getName());
            com.microsoft.live.LiveOperation liveOperation = liveClient.post(uploadTask.taskInfo
                    .getDstPath(), folderData);
            JSONObject jObj = liveOperation.getResult();
            if (SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java", "doInBackground result:" + jObj);
            }
            if (jObj.has("error")) {
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "doInBackground "
                            + liveOperation.getResult().toString());
                }
                // From here jObj is the error object itself, so its code and message are read from
                // it directly.
                jObj = jObj.optJSONObject("error");
                // Only resource_already_exists triggers the renamed retry; every other error code
                // goes to the else branch below.
                if (jObj.optString("code").equals("resource_already_exists")) {
                    // we can allow duplicate folder, just call the same
                    // api again to create a new folder
                    JSONObject data2 = new JSONObject();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "HH:mm:ss");
                    // Example: a folder named Photos created at 14:05:09 is retried as
                    // Photos_140509, since the colons are removed from the HH:mm:ss time.
                    String newfoldername = file.getName() + "_"
                            + dateFormat.format(new Date()).replaceAll(":", "");
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "newfoldername:" + newfoldername);
                    }
                    data2.put("name", newfoldername);
                    com.microsoft.live.LiveOperation liveOperation2 = liveClient.post(uploadTask.taskInfo
                            .getDstPath(), data2);
                    jObj = liveOperation2.getResult();
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "result:" + jObj);
                    }
                    // A second failure leaves result null; errorCode and errorMessage are set only
                    // when the error object is present.
                    if (jObj.has("error")) {
                        Log.e("SkyDrive.java", "doInBackground "
                                + liveOperation2.getResult().toString());
                        jObj = jObj.optJSONObject("error");
                        if (jObj != null) {
                            this.errorMessage = jObj.optString("message");
                            String code = jObj.optString("code");
                            Log.e("SkyDrive.java", "newUploadTask code:" + code
                                    + " message:" + errorMessage);
                            errorCode = drive.transformErrorCode(code);
                        } else {
                            Log.e("SkyDrive.java", "newUploadTask error == null");
                        }
                    } else {
                        CloudFile liveNativeResponse = CloudFile.fromJson(
                                liveOperation2.getResult());
                        result = liveNativeResponse.getId();
                    }
                } else {
                    errorMessage = jObj.optString("message");
                    String code = jObj.optString("code");
                    Log.e("SkyDrive.java", "newUploadTask else code:" + code
                            + " message:" + errorMessage);
                    // An empty or missing code also goes to transformErrorCode; only
                    // request_parameter_invalid with a message containing the folder-name
                    // start/end text is mapped to 6009 here.
                    if (code != null && code.length() > 0) {
                        if (code.equals("request_parameter_invalid")) {
                            if (errorMessage != null && errorMessage.length() > 0) {
                                if (errorMessage
                                        .contains("A folder name must not start or end with")) {
                                    errorCode = 6009;
                                } else {
                                    errorCode = drive.transformErrorCode(code);
                                }
                            } else {
                                errorCode = drive.transformErrorCode(code);
                            }
                        } else {
                            errorCode = drive.transformErrorCode(code);
                        }
                    } else {
                        errorCode = drive.transformErrorCode(code);
                    }
                }
            } else {
                // On success, the created folder's id, parsed by CloudFile, becomes the result
                // that onPostExecute stores as the remote path.
                CloudFile liveNativeResponse = CloudFile.fromJson(liveOperation.getResult());
                result = liveNativeResponse.getId();
            }
        } catch (com.microsoft.live.LiveOperationException e) {
            Log.e("SkyDrive.java", "newUploadTask LiveOperationException "
                    + e.toString());
            // The exception message is kept as errorMessage unless it parses as JSON with an error
            // object; a message that is not JSON makes the parse throw, which gives errorCode 999.
            errorMessage = e.getMessage();
            try {
                JSONObject jotemp = new JSONObject(e.getMessage());
                if (jotemp.has("error")) {
                    JSONObject error = jotemp.optJSONObject("error");
                    Log.e("SkyDrive.java", "newUploadTask error:" + error);
                    if (error != null) {
                        errorMessage = error.optString("message");
                        String code = error.optString("code");
                        Log.e("SkyDrive.java", "newUploadTask code:" + code
                                + " message:" + errorMessage);
                        errorCode = drive.transformErrorCode(code);
                    } else {
                        Log.e("SkyDrive.java", "newUploadTask error == null");
                    }
                }
            } catch (Exception e2) {
                errorCode = 999;
            }
        } catch (Exception e2) {
            // Any other exception yields errorCode 999 and leaves result null.
            errorCode = 999;
            errorMessage = e2.getMessage();
            Log.e("SkyDrive.java", "newUploadTask Exception " + e2.toString());
        }

        return result;
    }

    /**
     * Runs on the main thread with the folder id or null; a non-empty id counts as success, and
     * anything else as a failure described by errorCode.
     */
    @Override
    protected void onPostExecute(String result) {
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java",
                    "----- [updateDictionary] onPostExecute start ------");
            Log.d("SkyDrive.java", "  fileName = "
                    + uploadTask.taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status   = "
                    + uploadTask.taskInfo.getState());
            Log.d("SkyDrive.java", "  errorCode = " + errorCode);
            Log.d("SkyDrive.java", "  errorString = " + errorMessage);
            Log.d("SkyDrive.java", "  result = " + result);
            Log.d("SkyDrive.java",
                    "----- [updateDictionary] onPostExecute end ------");
        }

        if (result != null && result.length() > 0) {
            uploadTask.taskInfo.setRemotePath(result);
            uploadTask.setStatus(5, true);

            if (SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java",
                        "----- [updateDictionary] updateItemDstPath start ------");
                Log.d("SkyDrive.java", "  task.taskInfo.getSrcPath() = "
                        + uploadTask.taskInfo.getFilePath());
            }

            // items below the created folder get the new folder as destination
            int nextTaskIndex = uploadTask.taskInfo.getTaskGroup().getCurrentIndex() + 1;
            // Only later items in the group are scanned, and only direct children match: after
            // /sd/Photos is created, an item with parent /sd/Photos gets the new id as its
            // destination, but one with parent /sd/Photos/2020 does not.
            for(int k = nextTaskIndex; k < uploadTask.getTask().getTaskCount(); ++k){
                SkyDrive.SkyDriveTaskInfo item = (SkyDrive.SkyDriveTaskInfo) uploadTask.getTask().getTaskInfo(k);
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "  " + k + "  item.getSrcPath()    = " + item.getFilePath());
                    Log.d("SkyDrive.java", "  " + k + "  item.getParentPath() = " + item.getParentPath());
                    Log.d("SkyDrive.java", "  " + k + "  item.getParentPath() == task.taskInfo.getSrcPath() = " + item.getParentPath().equals(uploadTask.taskInfo.getFilePath()));
                }
                if(item.getParentPath().equals(uploadTask.taskInfo.getFilePath())){
                    // The destination changes in memory at once, while the stored copy is updated
                    // through groupExecutor by UpdateItemPathRunnable.
                    item.setDstPath(result);
                    drive.groupExecutor.execute(new UpdateItemPathRunnable(this, item, result));
                }
            }

            if (SkyDrive.debugEnabled) {
                Log.d("SkyDrive.java",
                        "----- [updateDictionary] updateItemDstPath end ------");
            }
            // restartTask is called only after every child destination is set in memory, so the
            // following items already carry the new folder id.
            drive.restartTask(uploadTask);
        } else if (drive.mapErrorCodeToState(errorCode) == 0) {
            uploadTask.taskInfo.setRetryCount(errorCode);
            uploadTask.taskInfo.setTag(errorMessage);
            uploadTask.setStatus(6, true);
            drive.removeGroup(uploadTask.getTask());
        } else if (drive.mapErrorCodeToState(errorCode) == 2) {
            uploadTask.taskInfo.setRetryCount(errorCode);
            uploadTask.taskInfo.setTag(errorMessage);
            uploadTask.setStatus(6, true);

            drive.removeGroup(uploadTask.getTask());
        } else {
            uploadTask.taskInfo.setRetryCount(errorCode);
            uploadTask.taskInfo.setTag(errorMessage);
            uploadTask.setStatus(6, true);
        }
    }

}
