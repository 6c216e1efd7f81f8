/*
 * Collects one page of a folder listing; a parser sets the scalar fields and appends to the two
 * lists as it meets each element.
 */
package app.net.model;

import java.util.ArrayList;
import java.util.List;

/** A page of a folder's listing: the folder, its parent, the total count and the page's folders and files. */
public class FolderListResponse extends BaseItem {
    private long folderId;
    private String folderInfo;
    private long parentId;
    private String parentName;
    /**
     * The count the server reports, which is kept apart from the sizes of the two lists below.
     */
    private int totalCount;
    /**
     * Both lists are created empty and final, and the getters hand out these same lists, so
     * callers add to them directly. A listing with no entries leaves them empty rather than null.
     */
    private final List<ShareInfo> folders = new ArrayList<>();
    private final List<FileInfo> files = new ArrayList<>();

    public long getFolderId() { return folderId; }

    public void setFolderId(long folderId) { this.folderId = folderId; }

    /** The listed folder's display name. */
    public String getFolderInfo() { return folderInfo; }

    public void setFolderInfo(String folderInfo) { this.folderInfo = folderInfo; }

    public long getParentId() { return parentId; }

    public void setParentId(long parentId) { this.parentId = parentId; }

    public String getParentName() { return parentName; }

    public void setParentName(String parentName) { this.parentName = parentName; }

    public int getTotalCount() { return totalCount; }

    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }

    public List<ShareInfo> getFolders() { return folders; }

    public List<FileInfo> getFiles() { return files; }
}
