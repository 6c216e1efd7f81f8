package com.teltario.filetransfer.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip of files asked for together, made in the server's zip folder; its path is the one a
 * browser downloads it by.
 */
public class FileCompressor {

    private final File zipFile;
    private final String urlPath;
    private final ZipOutputStream zip;

    public FileCompressor(File zipFile, String urlPath) throws IOException {
        this.zipFile = zipFile;
        this.urlPath = urlPath;
        zip = new ZipOutputStream(new FileOutputStream(zipFile));
    }

    /** Adds a file, or a folder with all it holds, at the top of the zip. */
    public void addFile(File file) throws IOException {
        add(file, file.getName());
    }

    private void add(File file, String name) throws IOException {
        if (file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            File[] children = file.listFiles();
            for (File child : children == null ? new File[0] : children) {
                add(child, name + "/" + child.getName());
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                zip.write(buffer, 0, n);
            }
        }
        zip.closeEntry();
    }

    /** Finishes the zip; the path to download it by. */
    public String getCompressedFilePath() throws IOException {
        zip.close();
        return urlPath;
    }

    public void delete() {
        try {
            zip.close();
        } catch (IOException ignored) {
        }
        zipFile.delete();
    }
}
