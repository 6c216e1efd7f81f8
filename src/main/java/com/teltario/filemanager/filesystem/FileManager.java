package com.teltario.filemanager.filesystem;

import com.teltario.filetransfer.filesystem.FileCompressor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The files that the file-transfer server serves: URL paths are paths below root; the zips that
 * browsers ask for are made in zipFolder and served under ZIP_PREFIX.
 */
public class FileManager {

    public static final String ZIP_PREFIX = "/compress/";

    private final File root;
    private final File zipFolder;

    public FileManager(File root, File zipFolder) {
        this.root = root;
        this.zipFolder = zipFolder;
    }

    /** The file at a URL path, a zip made before included; it need not exist. None outside root. */
    public File getFile(String path) throws FileNotFoundException {
        if (path.startsWith(ZIP_PREFIX)) {
            return new File(zipFolder, new File(path).getName());
        }
        File file = new File(root, path);
        if (!file.toPath().toAbsolutePath().normalize()
                .startsWith(root.toPath().toAbsolutePath().normalize())) {
            throw new FileNotFoundException(path);
        }
        return file;
    }

    /** An existing file or folder at a URL path, for reading. */
    public File getInputFile(String path) throws FileNotFoundException {
        File file = getFile(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        return file;
    }

    /** A new zip for files of the folder at path. */
    public FileCompressor createFileCompressor(String path) throws IOException {
        zipFolder.mkdirs();
        String name = "files" + System.currentTimeMillis() + ".zip";
        return new FileCompressor(new File(zipFolder, name), ZIP_PREFIX + name);
    }
}
