package com.teltario.service.cloudstorage.skydrive;

import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.microsoft.live.LiveConnectClient;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtility {

    /**
     * Walks the list depth-first and appends each item before its children, so a parent always
     * precedes its contents. Its path is curPath plus "/" plus its name: with a folder "A" holding
     * "b.jpg" of 100 bytes, the items are "/A" then "/A/b.jpg", and totalSize becomes 100. A null
     * or empty list leaves dstRes unchanged.
     */
    private static ExpandResult expandList(LiveConnectClient client, ArrayList<CloudFile> srcFiles, ExpandResult dstRes, String curPath) {
        if (srcFiles != null) {
            if (srcFiles.size() > 0) {
                for (CloudFile file : srcFiles) {
                	DebugLog.logVerboseIf("SkyDriveFileUtility", "File expand - "+ file.getName()+" : file Size = " + file.getSize() + " , source = " + file.getSource() , true);
                	
                    String subPath = curPath + "/" + file.getName();
                    
                    CopyItem copyItem = new CopyItem(file.getId(), subPath, isFolder(file), file.getSource(), file.getName(),
							 file.getParentId());
                    dstRes.files.add(copyItem);
                    if (isFolder(file)) {
                        // Each folder costs one more children request, and the recursion goes as
                        // deep as the folder tree.
                        expandList(client, listChildren(client, file.getId()), dstRes, subPath);
                    } else {
                        // Only non-folder items get a size and add to the total, so folders count
                        // as zero.
                        long nFileSize = file.getSize();
                        copyItem.setSize(nFileSize);
                        dstRes.totalSize += nFileSize;
                    }
                }
            }
        }
        return dstRes;
    }

    /**
     * Fetches the metadata of each requested id with one get call, then expands the fetched items
     * from an empty path, so every resulting path starts with "/".
     */
    public static ExpandResult expandFiles(LiveConnectClient client, FileObj[] files) throws IOException, JSONException {
        ExpandResult dstRes = new ExpandResult();

        ArrayList<CloudFile> source = new ArrayList<CloudFile>();
        for (FileObj fileObj : files) {
            CloudFile folder = CloudFile.fromJson(client.get(fileObj.getFileId()).getResult());

            source.add(folder);
        }

        return expandList(client, source, dstRes, "");
    }

    private static ArrayList<CloudFile> listChildren(LiveConnectClient client, String parentId) {
        ArrayList<CloudFile> files = new ArrayList<CloudFile>();

        // Lists a folder's direct children by requesting "<parentId>/files" and reading its "data"
        // array; when that array is absent the list is empty.
        JSONObject jsonFiles = client.get(parentId + "/files").getResult();
        JSONArray jsonData = jsonFiles.optJSONArray("data");

        if (jsonData != null) {
            for (int i = 0; i < jsonData.length(); i++) {
                files.add(CloudFile.fromJson(jsonData.optJSONObject(i)));
            }
        }

        return files;
    }

    public static boolean isFolder(CloudFile file) {
        // Albums count as folders, so expansion also goes into their contents.
        return "folder".equals(file.getType()) || "album".equals(file.getType());
    }

    // Get CloudFile thumbnail url
    // refer to cloudfile images field
    public static String getThumbnailUrl(CloudFile file) {
        // Prefers a "thumbnail" entry and falls back to "small"; if the same type appears more
        // than once, the last one wins. Returns null when there are no images or neither type is
        // present.
        String thumbUrl = null;
        String smallUrl = null;
        ImageInfo[] imageinfo = file.getImages(); 
        if(imageinfo != null) {
        	for(ImageInfo image : imageinfo) {
        		if(image.getType().equals("small") ) {
        			smallUrl = image.getSource();
        		}
        		else if(image.getType().equals("thumbnail") ) {
        			thumbUrl = image.getSource();
        		}
        	}
        }
        
        if(thumbUrl == null && smallUrl != null) {
        	thumbUrl = smallUrl;
        }
        
        return thumbUrl;
    }
    
    // Get CloudFile full url
    // refer to cloudfile images field
    public static String getFullUrl(CloudFile file) {
        // Returns the source of the last "full" entry, or null if there is none or the item has no
        // images.
        String fullUrl = null;
        ImageInfo[] imageinfo = file.getImages(); 
        if(imageinfo != null) {
        	for(ImageInfo image : imageinfo) {
        		if(image.getType().equals("full") ) {
        			fullUrl = image.getSource();
        		}
        	}
        }
        return fullUrl;
    }
    
    // Get CloudFile album url
    // refer to cloudfile images field
    public static String getAlbumUrl(CloudFile file) {
        // Same lookup as getFullUrl, but for the "album" type.
        String albumUrl = null;
        ImageInfo[] imageinfo = file.getImages(); 
        if(imageinfo != null) {
        	for(ImageInfo image : imageinfo) {
        		if(image.getType().equals("album") ) {
        			albumUrl = image.getSource();
        		}
        	}
        }
        return albumUrl;
    }
    
    // Get CloudFile normal url
    // refer to cloudfile images field
    public static String getNormalUrl(CloudFile file) {
        // Same lookup as getFullUrl, but for the "normal" type.
        String normalUrl = null;
        ImageInfo[] imageinfo = file.getImages(); 
        if(imageinfo != null) {
        	for(ImageInfo image : imageinfo) {
        		if(image.getType().equals("normal") ) {
        			normalUrl = image.getSource();
        		}
        	}
        }
        return normalUrl;
    }

}
