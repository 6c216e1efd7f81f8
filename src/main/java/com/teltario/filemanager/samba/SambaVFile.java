package com.teltario.filemanager.samba;

import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;

import jcifs.smb.SmbFile;

/**
 * A file of the network place, named by its smb URL: "smb://" is the list of PCs found on the
 * LAN, "smb://host/" a PC's shares, below that its folders and files. Listing goes over jcifs
 * with the account saved for the PC. Of VFile type 5, a shared folder.
 */
public class SambaVFile extends VFile {

    public static final String ROOT = "smb://";

    private final String url;
    private String displayName;
    private boolean directory = true;
    private long length;
    private long lastModified;

    public SambaVFile(String url) {
        super(url);
        this.url = url;
    }

    @Override
    public int getVFileType() {
        return 5;
    }

    @Override
    public String getAbsolutePath() {
        return url;
    }

    @Override
    public String getDisplayName() {
        return displayName != null ? displayName : getName();
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isFile() {
        return !directory;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public String getParent() {
        if (ROOT.equals(url)) {
            return null;
        }
        String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        String parent = path.substring(0, path.lastIndexOf('/') + 1);
        return parent.length() <= ROOT.length() ? ROOT : parent;
    }

    @Override
    public VFile getParentVFile() {
        String parent = getParent();
        return parent == null ? null : new SambaVFile(parent);
    }

    @Override
    public VFile[] listFiles() {
        return listVFiles();
    }

    /** The PCs found (at the root) or the entries of this folder; null when it can't be read. */
    @Override
    public VFile[] listVFiles() {
        ArrayList<SambaVFile> out = new ArrayList<SambaVFile>();
        if (ROOT.equals(url)) {
            for (SambaItem item : LanScanner.foundItems()) {
                SambaVFile host = new SambaVFile(ROOT + item.getIpAddress() + "/");
                host.displayName = item.getPcName();
                out.add(host);
            }
            return out.toArray(new VFile[out.size()]);
        }
        String folder = url.endsWith("/") ? url : url + "/";
        try {
            SmbFile[] children = new SmbFile(SambaClient.withAccount(folder)).listFiles();
            for (SmbFile child : children) {
                String name = child.getName();
                // Hidden and administrative shares (IPC$, C$) are no folders to browse.
                if (name.endsWith("$/")) {
                    continue;
                }
                SambaVFile file = new SambaVFile(folder + name);
                file.directory = name.endsWith("/");
                file.length = file.directory ? 0 : child.length();
                file.lastModified = child.lastModified();
                out.add(file);
            }
        } catch (Exception e) {
            return null;
        }
        return out.toArray(new VFile[out.size()]);
    }
}
