/*
 * Converts a single remote listing entry into a FileObj appended to the caller's results list,
 * with the same field mapping and parent-path rule as PagedListCollector.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.ListItem;

import java.util.List;

/**
 * handleItem(ListItem) only remembers the item; onPageFinished(int) then turns the last remembered item into one
 * FileObj, ignoring the count.
 */
class RemoteListCollector extends com.yandex.disk.client.ListParsingHandler {
    private ListItem item;
    final List results;
    final Yandex yandex;

    RemoteListCollector(final Yandex yandex, final List results) {
        super();
        this.yandex = yandex;
        this.results = results;
    }

    @Override
    public void onPageFinished(final int itemCount) {
        if (Yandex.DEBUG) {
            Log.d("Yandex.java", "item: " + item.toString());
        }
        final String fileName = item.getDisplayName();
        final String path = item.getFullPath();
        final boolean isDir = item.isCollection();
        final String eTag = item.getEtag();

        String parentPath = null;
        if (path != null) {
            final String[] pathSegments = path.split("/", -1);
            if (pathSegments != null && pathSegments.length != 0) {
                // For a path ending in "/", such as "/docs/", the last split segment is empty and
                // lastIndexOf("") returns the length, so the whole path becomes the parent.
                parentPath = path.substring(0, path.lastIndexOf(pathSegments[pathSegments.length - 1]));
            }
        }

        // Seconds are scaled to milliseconds, e.g. 90 becomes 90000, while getLastUpdated() is
        // passed to the constructor unchanged.
        final long lastModified = item.getLastUpdatedSeconds() * 1000L;
        final long lastUpdated = item.getLastUpdated();
        final double fileSize = item.getContentLength();
        final MsgObj.FileObj fileObj = new MsgObj.FileObj(fileName, parentPath, isDir, fileSize, lastUpdated, isDir ? "DWR" : "-WR", false);
        fileObj.setFullPath(path);
        fileObj.setLastModified(lastModified);
        fileObj.setETag(eTag);
        // results is the caller's list, so each onPageFinished call adds one more entry to it.
        results.add(fileObj);

    }

    @Override
    public boolean handleItem(final ListItem item) {
        this.item = item;
        return true;
    }
}
