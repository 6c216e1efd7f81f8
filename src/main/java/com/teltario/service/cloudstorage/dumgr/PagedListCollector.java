/*
 * Collects a paged folder listing into FileObj entries. The listing parser calls handleItem for
 * each entry, which keeps all but a page's first entry in the shared items list. onPageFinished
 * then converts that page's kept items, starting at offset, into FileObj objects appended to
 * output.
 */
package com.teltario.service.cloudstorage.dumgr;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.yandex.disk.client.ListItem;

import java.util.ArrayList;
import java.util.List;

class PagedListCollector extends com.yandex.disk.client.ListParsingHandler {
    /**
     * Set back to true at the start of each onPageFinished, so the next page's first entry is
     * dropped as well.
     */
    boolean skipFirst = true;
    /**
     * Start of the current page within items, which grows across pages; after a full first page
     * items holds 0 to 199 and offset becomes 200, so a following page of 37 reads items 200 to
     * 236.
     */
    int offset = 0;
    final ArrayList output;
    final List items;
    final Yandex yandex;

    PagedListCollector(final Yandex yandex, final List items, final ArrayList output) {
        super();
        this.yandex = yandex;
        this.items = items;
        this.output = output;
    }

    @Override
    public void onPageFinished(final int retrievedItems) {
        this.skipFirst = true;
        // retrievedItems must count only the entries kept by handleItem(ListItem), or get() runs past the
        // end of items.
        for (int i = 0; i < retrievedItems; ++i) {
            final ListItem item = (ListItem) this.items.get(this.offset + i);
            final String fileName = item.getDisplayName();
            final String path = item.getFullPath();
            final boolean isDir = item.isCollection();
            final String eTag = item.getEtag();

            String parentPath = null;
            if (path != null) {
                final String[] pathSegments = path.split("/", -1);
                if (pathSegments != null && pathSegments.length != 0) {
                    // The parent keeps its trailing slash: "/docs/report.pdf" splits into "",
                    // "docs", "report.pdf", and cutting at the last name gives "/docs/".
                    parentPath = path.substring(0, path.lastIndexOf(pathSegments[pathSegments.length - 1]));
                }
            }

            final long lastModified = item.getLastUpdatedSeconds() * 1000L;
            final long lastUpdated = item.getLastUpdated();
            final double fileSize = item.getContentLength();
            final MsgObj.FileObj fileObj = new MsgObj.FileObj(fileName, parentPath, isDir, fileSize, lastUpdated, isDir ? "DWR" : "-WR", false);
            fileObj.setFullPath(path);
            fileObj.setLastModified(lastModified);
            fileObj.setETag(eTag);
            this.output.add(fileObj);
        }
        // a full page of 200 items means another page follows
        if (retrievedItems == 200) {
            offset += 200;
        }
    }

    @Override
    public boolean handleItem(final ListItem item) {
        boolean bRet = false;

        // the first entry of each page is the listed folder itself
        if (this.skipFirst) {
            this.skipFirst = false;
        } else {
            this.items.add(item);
            bRet = true;
        }

        return bRet;
    }
}
