/*
 * Writes a file of two and a half blocks under external storage with a companion .sha256 file,
 * then calls the verify provider through the content resolver. verify passes isFull and reads
 * isPass from the reply, and damage flips a byte inside one block. The tests compare full and
 * partial checks, the reply of getFileUri, and files of another length or without checksums.
 */
package com.teltario.verifylib;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The verify provider, called through the content resolver for a file made in the run. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    private static final Uri PROVIDER = Uri.parse("content://com.teltario.filemanager.verifylib.fileprovider");
    private File file;

    /** A file of two and a half blocks, and its checksum file: one SHA-256 a block. */
    @Before
    public void setUp() throws Exception {
        file = new File(Environment.getExternalStorageDirectory(), "Download/update.bin");
        file.getParentFile().mkdirs();
        // Two and a half blocks: blocks 0 and 1 are full, block 2 is half, so the loop below
        // writes three sums.
        byte[] data = new byte[FileVerifier.BLOCK_SIZE * 5 / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + i / 7);
        }
        StringBuilder sums = new StringBuilder();
        for (int start = 0; start < data.length; start += FileVerifier.BLOCK_SIZE) {
            byte[] sum = MessageDigest.getInstance("SHA-256").digest(
                    Arrays.copyOfRange(data, start, Math.min(data.length, start + FileVerifier.BLOCK_SIZE)));
            for (byte b : sum) {
                // Two lowercase hex digits a byte give 64 characters a line, each line ended by a
                // newline.
                sums.append(String.format("%02x", b & 0xff));
            }
            sums.append('\n');
        }
        write(file, data);
        write(new File(file.getPath() + ".sha256"), sums.toString().getBytes("UTF-8"));
    }

    private static void write(File to, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(to);
        out.write(data);
        out.close();
    }

    private boolean verify(boolean full) {
        Bundle extras = new Bundle();
        extras.putBoolean("isFull", full);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The file path goes as the call's argument and isFull chooses a full or partial check.
        return resolver.call(PROVIDER, "verifyChecksum", file.getPath(), extras).getBoolean("isPass");
    }

    /** Overwrites one byte of the file's block. */
    private void damage(int block) throws Exception {
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // Five bytes into the block; the long cast keeps block times BLOCK_SIZE from overflowing
        // int.
        out.seek((long) block * FileVerifier.BLOCK_SIZE + 5);
        out.write(out.read() ^ 0xff);
        out.close();
    }

    @Test
    public void verifiesFileAndHandsOutItsUriWithTheUserId() throws Exception {
        // The untouched file passes both the full and the partial check.
        assertTrue(verify(true));
        assertTrue(verify(false));

        Bundle reply = RuntimeEnvironment.getApplication().getContentResolver()
                .call(PROVIDER, "getFileUri", file.getPath(), null);
        // The expected URI carries user id 0 before the authority and, after "root", the canonical
        // path encoded with '/' kept.
        assertEquals("content://0@com.teltario.filemanager.verifylib.fileprovider/root" + Uri.encode(file.getCanonicalPath(), "/"),
                reply.getString("fileUri"));
    }

    @Test
    public void fullCheckFindsAnyDamagedBlockPartialOnlyFirstAndLast() throws Exception {
        // Damaging middle block 1 fails the full check while the partial check, covering only the
        // first and last blocks, still passes.
        damage(1);
        assertFalse(verify(true));
        assertTrue(verify(false));
        // Block 2 is the last one, so the partial check now fails too.
        damage(2);
        assertFalse(verify(false));
    }

    @Test
    public void fileOfAnotherLengthOrWithoutChecksumsFails() throws Exception {
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // Three blocks plus one byte no longer matches the three listed sums, and the partial
        // check fails.
        out.setLength(FileVerifier.BLOCK_SIZE * 3 + 1);
        out.close();
        assertFalse(verify(false));
        // Without the checksum file even the full check fails.
        new File(file.getPath() + ".sha256").delete();
        assertFalse(verify(true));
    }
}
