package com.teltario.storage.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes ZipSource trees into one zip archive, either to a file or to memory.
 */
public class ZipWriter {
    File file;
    ZipOutputStream zipStream;

    /**
     *
     * @param f the zip file to write; if null, the zip is written to memory.
     * @throws java.io.FileNotFoundException
     */
    public ZipWriter(File f) throws FileNotFoundException {
        file = f;
        // A null file leaves the archive only in an in-memory buffer.
        zipStream = new ZipOutputStream(file != null ? new FileOutputStream(file) : new ByteArrayOutputStream());
    }

    public String finish() throws IOException {
        // Closing writes the zip central directory; entries added afterwards fail.
        zipStream.close();
        return file != null ? file.getPath() : null;
    }

    public void addEntry(ZipSource src) throws IOException {
        if (src.isDirectory()) {
            // A trailing separator marks the entry as a directory.
            writeDirectory(src.getName() + File.separator, src);
        } else {
            writeFile(src.getName(), src);
        }
    }

    // Write a file's content to the zip
    void writeFile(String filePath, ZipSource file) throws IOException {
        // Starting a new entry closes the previous one in ZipOutputStream.
        zipStream.putNextEntry(new ZipEntry(filePath));
        InputStream from = file.openInputStream();
        try {
            long fileSize = file.length();
            byte[] buffer = new byte[8096];
            // Reads are capped at the bytes remaining; e.g. 20000 bytes reads 8096, 8096, then 3808.
            int size = (fileSize < 8096 ? (int) fileSize : 8096);
            // Copies at most file.length() bytes; any extra content in the stream is not written.
            while (fileSize > 0) {
                int len = from.read(buffer, 0, size);
                if (len < 0) {
                    break;
                }
                zipStream.write(buffer, 0, len);
                fileSize -= len;
                size = (fileSize < 8096 ? (int) fileSize : 8096);
            }
        } finally {
            from.close();
        }
    }

    public void discard() throws IOException {
        // The stream is closed before deleting, so the partial archive is removed.
        zipStream.close();
        if (file != null) {
            file.delete();
        }
    }

    // Write a directory's name to the zip
    void writeDirectory(String dirPath, ZipSource mdir) throws IOException {
        // The directory entry comes before its children; every child path is prefixed with
        // dirPath.
        zipStream.putNextEntry(new ZipEntry(dirPath));

        // Recurse into the directory
        for (ZipSource file : mdir.listFiles()) {
            if (file.isDirectory()) {
                writeDirectory(dirPath + file.getName() + File.separator, file);
            } else {
                writeFile(dirPath + file.getName(), file);
            }
        }
    }
}
