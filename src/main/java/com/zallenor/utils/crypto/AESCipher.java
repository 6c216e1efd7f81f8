package com.zallenor.utils.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS#5 padding) with one key, handed on to javax.crypto. A key of 16, 24 or 32 bytes.
 */
public class AESCipher {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final SecretKeySpec key;

    private AESCipher(SecretKeySpec key) {
        this.key = key;
    }

    /** Throws CryptoException for a key that AES does not take. */
    public static AESCipher getInstance(byte[] key) throws CryptoException {
        AESCipher cipher = new AESCipher(new SecretKeySpec(key, "AES"));
        cipher.newCipher(Cipher.ENCRYPT_MODE);
        return cipher;
    }

    public byte[] encrypt(byte[] clear) throws CryptoException {
        return doFinal(Cipher.ENCRYPT_MODE, clear);
    }

    public byte[] decrypt(byte[] encrypted) throws CryptoException {
        return doFinal(Cipher.DECRYPT_MODE, encrypted);
    }

    private byte[] doFinal(int mode, byte[] data) throws CryptoException {
        try {
            return newCipher(mode).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    // a Cipher per call: a Cipher object is not safe across request threads
    private Cipher newCipher(int mode) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }
}
