package com.teltario.service.cloudstorage.asuswebstorage;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers that resolve Asus Web Storage entries and expand folders into a flat, depth-first list
 * of entries with an accumulated file size.
 */
public class AsusWebStorageFileUtility 
{
	
	/**
	 * Looks up one entry over HTTPS. It returns null for a non-200 reply, for a status other than
	 * "0", for zero or several status elements, or for any exception, which is swallowed. The
	 * returned CopyFile takes its directory flag from isFolder, not from the reply.
	 */
	public static CopyFile getFileInfo(ApiConfig apiCfg, String entryId, boolean isFolder) {
		CopyFile copyFile = null;
		String uri = "https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/";
		
		String fs = "";
		if(isFolder) {
			fs = "1";
		} else {
			fs = "0";
		}
		
		String data = "<getentryinfo>" +
				"<token>"+ apiCfg.token +"</token>" +
				"<isfolder>"+ fs +"</isfolder>" +
				"<entryid>"+ entryId +"</entryid>" +
				"</getentryinfo>";
		
		HttpOperation httpOperation = new HttpOperation();
		
		try {
            HttpResponse rtn = httpOperation.doPost(uri, data);
            if(rtn.getStatusLine().getStatusCode() == 200) {
            	
    			DocumentBuilderFactory mDocBuilderFactory = DocumentBuilderFactory.newInstance();
    			// refuse DOCTYPE declarations and entity expansion in the server response
    			try {
    				// Not every parser supports this feature. If it is refused, entity expansion
    				// is still turned off on the following line.
    				mDocBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    			} catch (ParserConfigurationException e) {
    				// feature not supported by this parser
    			}
    			mDocBuilderFactory.setExpandEntityReferences(false);
    			DocumentBuilder mDocBuilder = mDocBuilderFactory.newDocumentBuilder();
    			Document doc = mDocBuilder.parse(rtn.getEntity().getContent());
    			Element docElement = doc.getDocumentElement();

    			Log.d("AsusWebStorageFileUtility", "doc: " + docElement.getTextContent());
    			
    			NodeList nl = docElement.getElementsByTagName("status");
    			// Exactly one status element is required; otherwise copyFile stays null.
    			if(nl.getLength() == 1) {
    				Node n = nl.item(0);
    				String status = n.getTextContent();
    				if(status.equals("0")) {
    					nl = docElement.getElementsByTagName("isfolder");
    					n = nl.item(0);
    					String isFolder_ = n.getTextContent();
    					
    					nl = docElement.getElementsByTagName("display");
    					n = nl.item(0);
    					
    					// display name is Base64 encoded
    					String fileNameBASE64 = n.getTextContent();
    					// The decoded bytes are read as UTF-8.
    					String fileName = new String(Base64.decodeFast(fileNameBASE64),"UTF8");
    					
    					long fileSize = 0;

    					// The size is read only when the reply marks a file; folders keep 0. A
    					// non-numeric filesize throws, and the catch below turns that into a null
    					// result.
    					if(isFolder_.equals("0")) {
    						nl = docElement.getElementsByTagName("filesize");
    						n = nl.item(0);
    						fileSize = Long.valueOf(n.getTextContent());
    					} 
    					copyFile = new CopyFile(entryId, isFolder, fileName);
    					copyFile.setFileSize(fileSize);
    					
    				}
    			}
            }
        } catch (Exception e) {
        } finally {
        	// Runs on every path, so the connection is released even after a parse failure.
        	httpOperation.shutDown();
        }					

		return copyFile;
	}
	

    /*********************************************************
     *	This is an method for expand files to file vector
     * @param apiCfg
     * @param copyFileObj
     * @return ExpandAsusWebStorageFilesInfo
     * @throws IOException
     *******************************************************/
    public static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] copyFileObj) throws IOException {

		ExpandAsusWebStorageFilesInfo expandFilesInfo = new ExpandAsusWebStorageFilesInfo();
		// The empty root prefix makes top-level paths start with "/". For example, a folder "docs"
		// becomes "/docs" and its file "a.txt" becomes "/docs/a.txt".
		String parentPath = "";

		ArrayList<CopyFile> fsInfosArrayList = new ArrayList<CopyFile>();
		
		for (int i = 0; i < copyFileObj.length; i++) {
			// initial file (folder or file) information
			CopyFile copyFile = getFileInfo(apiCfg, copyFileObj[i].getFileId(), copyFileObj[i].getIsDirectory());
			
			// One failed lookup discards everything, because passing null returns the still-empty
			// container. For three entries whose second lookup fails, the result has no files and
			// totalSize 0.
			if(copyFile == null) {
				return expandFiles(apiCfg, null, expandFilesInfo, parentPath);
			} else {
				fsInfosArrayList.add(copyFile);
			}
		}

		return expandFiles(apiCfg, fsInfosArrayList, expandFilesInfo, parentPath);
	}

    /************************************************************************
     *	This is an method for transfer fsInfo entity to fileInfo entity
     * @param apiCfg
     * @param fsInfos
     * @param expandFilesInfo
     * @param parentPath
     * @return ExpandAsusWebStorageFilesInfo file array container
     * @throws IOException
     ***********************************************************************/
    private static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig apiCfg, ArrayList<CopyFile> fsInfos, 
    						ExpandAsusWebStorageFilesInfo expandFilesInfo, String parentPath) throws IOException {
		// Walks depth first, adding each folder before its children, and fills the same container
		// it returns. Recursion depth follows folder nesting. Null or empty input leaves the
		// container unchanged.
		if (fsInfos != null && fsInfos.size() > 0) {
			for (CopyFile fsInfo : fsInfos) {

				String path = parentPath + "/" + (fsInfo.mFileName);
                boolean isDirectory = fsInfo.mIsDirectory;

				Log.v("Harlow", "expandFiles path: " + path);
				Log.v("Harlow", "expandFiles isDirectory: " + isDirectory);
				Log.v("Harlow", "file.entryId: " + fsInfo.mFileId);
				Log.v("Harlow", "file.size: " + fsInfo.mFileSize);
				
				fsInfo.setFilePath(path);
				expandFilesInfo.files.add(fsInfo);

				if(!isDirectory) {
					long fileSize = fsInfo.mFileSize;
					// Only files add to totalSize; folders contribute nothing.
					expandFilesInfo.totalSize += fileSize;
				} else {
					// If a folder's listing gets a non-zero status, childList returns an empty
					// list and the folder stays in files with no contents; an APIException ends
					// the expansion with an IOException.
					expandFiles(apiCfg, AsusWebStorageFileUtility.childList(apiCfg, fsInfo.mFileId), expandFilesInfo, path);
				}
			}
		}
		
		
		return expandFilesInfo;
	}

    /**************************************************************************
     *	This is an method for get remote folder list from http request
     * @param apiCfg
     * @param folderId
     * @return ArrayList<CopyFile> folder list
     * @throws IOException
     *************************************************************************/
    private static ArrayList<CopyFile> childList(ApiConfig apiCfg, String folderId) throws IOException {

		B_FolderInfo fo;
		B_FileInfo fi;

		BrowseFolderResponse fbRsp;
		ArrayList<CopyFile> result = new ArrayList<CopyFile>();

		BrowseFolderHelper fbHelp = new BrowseFolderHelper(folderId, 1, 0, 0, 0);
		try {
			fbRsp = (BrowseFolderResponse) fbHelp.process(apiCfg);
			if (fbRsp.getStatus() != 0) {
				Log.d("AsusWebStorageFileUtility", " call expandFiles function and the response error code: " + fbRsp.getStatus());
			} else {
				// Side effect: each successful browse overwrites these apiCfg fields. After a full
				// expansion they describe the last folder listed.
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();

				if (fbRsp.getTotalcount() > 0) {
					Iterator<B_FolderInfo> foIter = fbRsp.getFolderList().iterator();
					while (foIter.hasNext()) {
						fo = foIter.next();
						FsInfo faFile = new FsInfo(fo);
                        boolean isDirectory;
                        // entry type 1 marks a directory
                        if (faFile.entryType == 1) {
                            isDirectory = true;
                        } else {
                            isDirectory = false;
                        }

                        CopyFile copyFile = new CopyFile(faFile.entryId, isDirectory, faFile.display);
                        copyFile.setFileSize(0); // set file size 0, if object is folder

						result.add(copyFile);
					}

					// Entries from the file list get the same type check and keep the size given
					// in the listing.
					Iterator<B_FileInfo> fiIter = fbRsp.getFileList().iterator();
					while (fiIter.hasNext()) {
						fi = fiIter.next();
						FsInfo faFile = new FsInfo(fi);

                        boolean isDirectory;
                        if (faFile.entryType == 1) {
                            isDirectory = true;
                        } else {
                            isDirectory = false;
                        }

                        CopyFile copyFile = new CopyFile(faFile.entryId, isDirectory, faFile.display);
                        copyFile.setFileSize(faFile.size);

						result.add(copyFile);
					}
				}
			}
		} catch (APIException e) {
			// Browse errors are logged and rethrown as IOException so the caller sees the failure.
			Log.d("AsusWebStorageFileUtility", " call getFolderList function and the response error code: " + e.status);
			throw new IOException("browse folder failed, error code: " + e.status);
		}

		return result;
	}

    /*********************************************************
     * Here, Define a CopyFile for Asus Web Storage
     * 1. store file id
     * 2. store file size
     * 3. store file name
     * 4. store file request path
     *******************************************************/
	public static class CopyFile {
        public String mFileId;
        public long mFileSize;
        public boolean mIsDirectory;
        /**
         * Null until expandFiles sets it through setFilePath.
         */
        public String mPath; // store file request path
        public String mFileName;

        public CopyFile(String fileId, boolean isDirectory, String fileName) {
            mFileId = fileId;
            mIsDirectory = isDirectory;
            mFileName = fileName;
        }

        public void setFileSize(long fileSize){
            mFileSize = fileSize;
        }

        public void setFilePath(String path){
            mPath = path;
        }
    }


    /**************************************************************************
     * Here, define a ExpandAsusWebStorageFilesInfo for Asus Web Storage
     * 1. store a CopyFile array container
     * 2. store total files size
     *************************************************************************/
    public static class ExpandAsusWebStorageFilesInfo {
		/**
		 * expandFiles fills this in depth-first order, each folder before its contents.
		 */
		ArrayList<CopyFile> files = new ArrayList<CopyFile>();
		/**
		 * Sum of mFileSize over file entries only.
		 */
		public double totalSize = 0;
	}	
}
