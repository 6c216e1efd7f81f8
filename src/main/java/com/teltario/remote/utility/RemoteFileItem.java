package com.teltario.remote.utility;

import com.teltario.filemanager.utility.FolderElement;

/**
 * @ingroup Remote
 * @brief A class to store an RemoteVFile instance and its position
 */

public class RemoteFileItem {
    /**
     * @brief the RemoteVFile instance
     */
    private RemoteVFile remoteFile;
    /**
     * @brief the position of this file
     */
    private int position;
    /**
     * @brief the corresponding {@link FolderElement} instance
     */
    private FolderElement folderElement;

    /**
     * @brief constructor for initialize the instance variables
     * @param remoteVFile the specific RemoteVFile instance
     * @param pos the position of this file instance
     */
    public RemoteFileItem(RemoteVFile remoteVFile, int pos){
        // The file is kept as given and pos is stored unchecked, so any int, including a negative
        // one, passes through.
        remoteFile = remoteVFile;
        position = pos;
    }

    /**
     * @brief get the corresponding {@link FolderElement} instance
     * @return {@link FolderElement} Folder Element,
     *         the corresponding {@link FolderElement} instance
     */
    public FolderElement getFolderElement(){
        // Nothing in this class assigns folderElement, so its value depends on code outside it.
        return folderElement;
    }

    /**
     * @brief get the position of this remote file
     * @return integer, the position of this remote file
     */
    public int getPosition(){
        return position;
    }

    /**
     * @brief get this file's RemoteVFile instance
     * @return RemoteVFile,
     *         this file's RemoteVFile instance
     */
    public RemoteVFile getRemoteFile(){
        return remoteFile;
    }

}
