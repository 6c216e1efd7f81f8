/*
 * A non-deletable list entry with no backing file, reading an app recommendation's title, package,
 * download URL and category from the ContentValues row it was built with.
 */
package com.teltario.filemanager.apprecommend;

import android.content.ContentValues;

import com.teltario.apprecommend.provider.AppStatusStore;
import com.teltario.filemanager.utility.VFile;

import java.io.File;

public class RecommendAppFile extends VFile {
    private int imageIndex;
    private ContentValues values;

    public String getAppTitle() {
        return (String) values.get("appTitle");
    }

    public String getPackageName() {
        return (String) values.get("packageName");
    }

    public String getDownloadUrl() {
        return (String) values.get("downloadUrl");
    }

    public String getScreenshot() {
        // The screenshot list comes from splitting the download URL string. An empty split gives
        // "", and an out-of-range index falls back to the first entry: with three URLs and
        // imageIndex 5, screenshots[0] is returned.
        String[] screenshots = AppStatusStore.splitUrls(this.getDownloadUrl());
        if (screenshots.length <= 0) {
            return "";
        }

        return imageIndex < screenshots.length ? screenshots[imageIndex]
                : screenshots[0];
    }

    public String getRawCategory() {
        return (String) values.get("rawCategory");
    }

    protected RecommendAppFile(ContentValues values) {
        super((File) null);
        this.values = values;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }
    public int getImageIndex() {
        return imageIndex;
    }
}
