package com.teltario.verifylib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks a file against its checksum file, "<path>.sha256" beside it, which lists the SHA-256 of
 * each block of BLOCK_SIZE bytes of the file, one hex digest a line. The file must have as many
 * blocks as there are lines. A full check compares every block; a partial check, the first and
 * the last block only (a quick check of a large file).
 */
class FileVerifier {
    static final int BLOCK_SIZE = 1024 * 1024;
    static final String CHECKSUM_SUFFIX = ".sha256";

    static boolean verifyFull(Context context, String path) {
        return verify(path, true);
    }

    static boolean verifyPartial(Context context, String path) {
        return verify(path, false);
    }

    private static boolean verify(String path, boolean full) {
        File file = new File(path);
        try {
            List<String> sums = readChecksums(new File(path + CHECKSUM_SUFFIX));
            long blocks = (file.length() + BLOCK_SIZE - 1) / BLOCK_SIZE;
            if (!file.isFile() || sums.isEmpty() || blocks != sums.size()) {
                return false;
            }
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                for (int i = 0; i < blocks; i++) {
                    if ((full || i == 0 || i == blocks - 1) && !sums.get(i).equalsIgnoreCase(blockSum(in, i))) {
                        return false;
                    }
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.w("LibFileProvider", path + " verify error: " + e);
            return false;
        }
    }

    private static List<String> readChecksums(File sumFile) throws IOException {
        List<String> sums = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(sumFile));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0) {
                    sums.add(line.trim());
                }
            }
        } finally {
            reader.close();
        }
        return sums;
    }

    private static String blockSum(RandomAccessFile in, int block) throws IOException {
        byte[] buffer = new byte[(int) Math.min(BLOCK_SIZE, in.length() - (long) block * BLOCK_SIZE)];
        in.seek((long) block * BLOCK_SIZE);
        in.readFully(buffer);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(buffer)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
