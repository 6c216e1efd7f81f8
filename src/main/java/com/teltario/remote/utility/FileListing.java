/*
 * Flattens a VFile array into one array, optionally descending into folders depth-first so that
 * each folder comes just before its descendants. It also records whether any folder was expanded.
 */
package com.teltario.remote.utility;

import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;
import java.util.List;

public class FileListing {
    
    public VFile[] files;
    public VFile parent;
    public String path;
    /**
     * Becomes true once any folder is expanded during a recursive collect, and is never reset.
     */
    private boolean subFolderFound = false;
    
    public FileListing(VFile[] emptyList, VFile parent, String path, boolean recursive) {
        List<VFile> allFiles = collectFiles(emptyList, recursive);

        this.files = new VFile[allFiles.size()];
        allFiles.toArray(this.files);
        this.parent = parent;

        this.path = path;
    }

    private List<VFile> collectFiles(VFile[] files, boolean recursive) {
        List<VFile> allFiles = new ArrayList<VFile>();

        // A null input array yields an empty list, so files becomes a zero-length array.
        if(files != null) {
            for(VFile file : files) {
                allFiles.add(file);

                if(recursive && file.isFolder()) {
                    subFolderFound = true;
                    
                    VFile[] remoteFiles = new VFile[file.getChildren().size()];
                    file.getChildren().toArray(remoteFiles);

                    // For [A (folder holding x, y), B], a recursive collect gives A, x, y, B and a
                    // non-recursive one gives A, B.
                    allFiles.addAll(collectFiles(remoteFiles, recursive));
                }
            }
        }

        return allFiles;
    }
    
    public boolean getSubFolderFound(){
        return subFolderFound;
    }
}
