/*
 * Builds a flat, depth-first list of storage entries, with their summed file size, from a user's
 * selection. expandFiles fetches each selected item through getFileInfo, an XML POST to
 * /fsentry/getentryinfo/, then hands the results to expandFilesInto. That method calls
 * getFolderList for each directory and recurses into its contents. The same ApiConfig supplies
 * host and token to every request and is updated by each folder listing.
 */
package com.teltario.service.cloudstorage.fileops;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

import app.net.api.ApiConfig;
import app.net.api.BaseApi;
import app.net.api.core.error.ApiException;
import app.net.model.FileInfo;
import app.net.model.FolderListResponse;
import app.net.model.ShareInfo;
import app.request.FolderListRequest;
import app.net.util.Base64Encoder;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebStorageFileUtility {

    /**
     * Returns a FileEntry only when the reply is HTTP 200 with exactly one status element reading
     * "0". Every other outcome, including any exception, returns null. Example: isDir true sends
     * <isfolder>1</isfolder>.
     */
    public static FileEntry getFileInfo(ApiConfig config, String entryId, boolean isDir) {
        String isFolder = null;

        if (isDir) {
            isFolder = "1";
        } else {
            isFolder = "0";
        }

        // Escape the entry id so it cannot change the structure of the request XML
        String safeEntryId = entryId == null ? null : TextUtils.htmlEncode(entryId);
        String body = String.format("<getentryinfo><token>%1$s</token><isfolder>%2$s</isfolder><entryid>%3$s</entryid></getentryinfo>", new Object[]{config.token, isFolder, safeEntryId});
        String url = BaseApi.url(config.host) + "/fsentry/getentryinfo/";
        CloudHttpClient httpClient = new CloudHttpClient();
        FileEntry newEntry = null;

        try {
            HttpResponse response = httpClient.post(url, body);
            if (response.getStatusLine().getStatusCode() == 200) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities in the server response
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                factory.setExpandEntityReferences(false);
                Document doc = factory.newDocumentBuilder().parse(response.getEntity().getContent());
                Element rootElement = doc.getDocumentElement();
                Log.d("AsusWebStorageFileUtility", "doc: " + rootElement.getTextContent());
                NodeList statusNodeList = rootElement.getElementsByTagName("status");
                byte zero = 0;
                long fileSize;
                // String.valueOf of the byte zero is "0", so only a single status element with
                // that text succeeds. A single status with any other text returns null at once.
                if(statusNodeList.getLength() == 1 && statusNodeList.item(0).getTextContent().equals(String.valueOf(zero))) {
                    String folder = rootElement.getElementsByTagName("isfolder").item(0).getTextContent();
                    String display = rootElement.getElementsByTagName("display").item(0).getTextContent();
                    // The display name arrives Base64-encoded and is decoded as UTF-8 bytes.
                    String decodedDisplay = new String(Base64Encoder.decode(display), "UTF8");
                    fileSize = 0L;
                    // Only entries reported as files (isfolder "0") read filesize; folders keep
                    // size 0. A filesize that Long.valueOf cannot parse throws, and the catch
                    // turns that into null.
                    if(folder.equals(String.valueOf(zero))) {
                        String filesize = rootElement.getElementsByTagName("filesize").item(0).getTextContent();
                        fileSize = Long.valueOf(filesize).longValue();
                    }

                    // The entry takes the caller's isDir, not the isfolder value from the reply.
                    newEntry = new FileEntry(entryId, isDir, decodedDisplay);
                    newEntry.setSize(fileSize);
                } else if(statusNodeList.getLength() == 1) {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every exit, including the early returns and the exception path.
            httpClient.shutdown2();
        }

        return newEntry;
    }

    /**
     * Lists one folder, folders first and then files. On a non-zero status the list comes back
     * empty; an ApiException goes on to the caller. A successful call overwrites apiConfig.folderId
     * and folderInfo, so every listing changes that shared config.
     */
    private static ArrayList<FileEntry> getFolderList(ApiConfig apiConfig, String path) throws ApiException {
        ArrayList entries = new ArrayList();
        int getShareInfo = 1;
        int counter = 0;
        int pageSize = 0;
        int mobileStorageType = 0;
        FolderListRequest request = new FolderListRequest(path, getShareInfo, counter, pageSize, mobileStorageType);

        try {
            FolderListResponse response = (FolderListResponse) request.execute(apiConfig);
            if (response.getStatus() != 0) {
                Log.d("AsusWebStorageFileUtility", " call expandFiles function and the response error code: " + response.getStatus());
            } else {
                apiConfig.folderId = String.valueOf(response.getFolderId());
                apiConfig.folderInfo = response.getFolderInfo();
                // Folders are appended before files; with a total count of zero nothing is added.
                if (response.getTotalCount() > 0) {
                    Iterator iterator = response.getFolders().iterator();

                    ShareInfo item;
                    FsInfo info;
                    boolean isDirectory;
                    FileEntry newEntry;
                    while(iterator.hasNext()) {
                        item = (ShareInfo)iterator.next();
                        info = new FsInfo(item);
                        // An FsInfo status of 1 marks a directory.
                        isDirectory = info.status == 1;
                        // The constructor's entry id slot gets info.name and its name slot gets
                        // info.path. expandFilesInto later passes entryId back as the path to list
                        // and joins name into the display path.
                        newEntry = new FileEntry(info.name, isDirectory, info.path);
                        newEntry.setSize(0L);
                        entries.add(newEntry);
                    }

                    iterator = response.getFiles().iterator();

                    while(iterator.hasNext()) {
                        FileInfo fileItem = (FileInfo)iterator.next();
                        info = new FsInfo(fileItem);
                        isDirectory = info.status == 1;
                        newEntry = new FileEntry(info.name, isDirectory, info.path);
                        newEntry.setSize(info.size);
                        entries.add(newEntry);
                    }
                }
            }
        } catch (ApiException e) {
            Log.d("AsusWebStorageFileUtility", " call getFolderList function and the response error code: " + e.status);
            throw e;
        }

        return entries;
    }

    /**
     * Walks files depth first, appending each entry before its children and setting its path to
     * the parent path plus "/" plus its name. Files add their size to totalSize; directories are
     * listed with getFolderList and recursed into. Example: starting from "", file a of size 10
     * and folder d holding file b of size 5 yield /a, /d, /d/b and a total of 15.0. A null or
     * empty list returns the accumulator unchanged.
     */
    private static ExpandedFiles expandFilesInto(ApiConfig apiConfig, ArrayList<FileEntry> files, ExpandedFiles expandedFiles, String path) throws ApiException {
        if(files != null && files.size() > 0) {
            Iterator iterator = files.iterator();

            while(iterator.hasNext()) {
                FileEntry file = (FileEntry)iterator.next();
                String newFilePath = path + "/" + file.name;
                boolean isDirectory = file.isDirectory;
                Log.v("Pemberton", "expandFiles path: " + newFilePath);
                Log.v("Pemberton", "expandFiles isDirectory: " + isDirectory);
                Log.v("Pemberton", "file.entryId: " + file.entryId);
                Log.v("Pemberton", "file.size: " + file.size);
                file.setPath(newFilePath);
                expandedFiles.entries.add(file);
                if(!isDirectory) {
                    expandedFiles.totalSize = (double)file.size + expandedFiles.totalSize;
                } else {
                    // An ApiException here propagates out through every level of recursion, so
                    // expandFiles returns no partial result.
                    ArrayList folderFiles = getFolderList(apiConfig, file.entryId);
                    expandFilesInto(apiConfig, folderFiles, expandedFiles, newFilePath);
                }
            }
        }

        return expandedFiles;
    }

    /**
     * Looks up every selected item first, then expands them all in one pass. If any lookup returns
     * null, the result is an empty ExpandedFiles and entries already fetched are dropped. An empty
     * array also yields an empty result, and a null array throws at its length.
     */
    public static ExpandedFiles expandFiles(ApiConfig apiConfig, FileObj[] itemToCopy) throws ApiException {
        ExpandedFiles expandedFiles = new ExpandedFiles();
        ArrayList fileEntires = new ArrayList();
        int sourceLength = itemToCopy.length;

        for(int i = 0; i < sourceLength; ++i) {
            FileEntry fileEntry = getFileInfo(apiConfig, itemToCopy[i].getFileId(), itemToCopy[i].getIsDirectory());
            if(fileEntry == null) {
                return expandFilesInto(apiConfig, (ArrayList) null, expandedFiles, "");
            }

            fileEntires.add(fileEntry);
        }

        return expandFilesInto(apiConfig, fileEntires, expandedFiles, "");
    }
}
