/*
 * Wraps a JSON response object and turns its "list" array into BaiduFile views, each reading
 * fields from one array element. Values are looked up each time a getter runs, and the opt methods
 * give 0 or an empty string when a key is absent, so a missing field never throws.
 */
package com.teltario.service.cloudstorage.baiduPcs;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduPcsFile {
    protected final JSONObject mObject;

    public static BaiduPcsFile create(JSONObject baiduPcsObject) {
        return new BaiduPcsFile(baiduPcsObject);
    }

    public BaiduPcsFile(JSONObject object) {
        assert object != null;
        mObject = object;
    }

    public BaiduFile[] getFiles() {
        JSONArray list = mObject.optJSONArray("list");
        // Returns null, not an empty array, when the response has no "list" array; an empty array
        // comes only from an empty list.
        BaiduFile[] files = null;
        if (list != null) {
            files = new BaiduFile[list.length()];
            for (int i = 0; i < list.length(); i++) {
                files[i] = new BaiduFile(
                        list.optJSONObject(i));
            }
        }
        return files;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing BaiduPcsFile.
     */
    public class BaiduFile {
        private final JSONObject mBaiduFile;

        public BaiduFile(JSONObject file) {
            assert file != null;
            mBaiduFile = file;
        }

        public long getFileId() {
            return mBaiduFile.optLong("fs_id");
        }

        public String getFilePath() {
            return mBaiduFile.optString("path");
        }

        public long getFileCreateTime() {
            return mBaiduFile.optLong("ctime");
        }

        public long getFileModifyTime() {
            return mBaiduFile.optLong("mtime");
        }

        public long getFileSize() {
            return mBaiduFile.optLong("size");
        }
        
        public int getFileIsDir() {
            return mBaiduFile.optInt("isdir");
        }
    }
}
