package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.ListItem;

import java.util.List;

/**
 * a(ListItem) only remembers the item; a(int) then turns the last remembered item into one
 * FileObj, ignoring the count.
 */
class RemoteListCollector extends com.yandex.disk.client.ListParsingHandler {
    private ListItem item;
    final List results;
    final Yandex yandex;

    RemoteListCollector(final Yandex this$0, final List results) {
        super();
        this.yandex = this$0;
        this.results = results;
    }

    @Override
    public void a(final int itemCount) {
        if (Yandex.DEBUG) {
            Log.d("Yandex.java", "item: " + item.toString());
        }
        final String fileName = item.b();
        final String path = item.a();
        final boolean isDir = item.e();
        final String eTag = item.f();

        String parentPath = null;
        if (path != null) {
            final String[] pathSegments = path.split("/", -1);
            if (pathSegments != null && pathSegments.length != 0) {
                // Keeps everything before the last segment: "/docs/a.txt" gives "/docs/"; a
                // trailing slash leaves that segment empty, so "/docs/" stays whole.
                parentPath = path.substring(0, path.lastIndexOf(pathSegments[pathSegments.length - 1]));
            }
        }

        final long lastModified = item.g() * 1000L;
        final long size = item.d();
        final double version = item.c();
        final MsgObj.FileObj fileObj = new MsgObj.FileObj(fileName, parentPath, isDir, version, size, isDir ? "DWR" : "-WR", false);
        fileObj.setFullPath(path);
        fileObj.setLastModified(lastModified);
        fileObj.setETag(eTag);
        results.add(fileObj);

    }

    @Override
    public boolean a(final ListItem item) {
        this.item = item;
        return true;
    }
}
