package com.teltario.filemanager.provider;

import android.content.Context;

import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds duplicate files: files of the same size whose contents are the same, byte for byte by their
 * SHA-256 digest. Empty files are no duplicates. The files are those under the given folders, or
 * on every local storage volume when none is given; hidden files are left out.
 */
public class DuplicateFileProvider {
    private final Context context;

    public DuplicateFileProvider(Context context) {
        this.context = context;
    }

    /** The groups of two or more identical files, the group of the largest files first. */
    public List<List<VFile>> getDuplicateGroups(String... target) {
        Map<Long, List<VFile>> bySize = new HashMap<>();
        for (VFile file : listFiles(target)) {
            if (file.length() > 0) {
                bySize.computeIfAbsent(file.length(), size -> new ArrayList<>()).add(file);
            }
        }
        List<Long> sizes = new ArrayList<>(bySize.keySet());
        sizes.sort((a, b) -> Long.compare(b, a));
        List<List<VFile>> groups = new ArrayList<>();
        for (Long size : sizes) {
            List<VFile> sameSize = bySize.get(size);
            if (sameSize.size() < 2) {
                continue;
            }
            Map<String, List<VFile>> byDigest = new LinkedHashMap<>();
            for (VFile file : sameSize) {
                String digest = digestOf(file);
                if (digest != null) {
                    byDigest.computeIfAbsent(digest, d -> new ArrayList<>()).add(file);
                }
            }
            for (List<VFile> group : byDigest.values()) {
                if (group.size() > 1) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /** The space that the copies take beyond one file of each group. */
    public long getDuplicateSize(String... target) {
        long total = 0;
        for (List<VFile> group : getDuplicateGroups(target)) {
            total += group.get(0).length() * (group.size() - 1);
        }
        return total;
    }

    private List<VFile> listFiles(String... target) {
        List<VFile> files = new ArrayList<>();
        if (target == null || target.length == 0) {
            files.addAll(FileQueryProvider.queryFileList(context, false));
        } else {
            Set<String> seen = new HashSet<>();
            for (String path : target) {
                List<VFile> found = new ArrayList<>();
                addFiles(new File(path), found);
                for (VFile file : found) {
                    if (seen.add(file.getAbsolutePath())) {
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    private static void addFiles(File dir, List<VFile> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                addFiles(child, files);
            } else {
                files.add(new LocalVFile(child));
            }
        }
    }

    /** The hex SHA-256 of the file's bytes, or null when it can't be read. */
    static String digestOf(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
