package com.zallenor.utils.crypto;

/**
 * A cipher that could not be made, or data that could not be encrypted or decrypted.
 */
public class CryptoException extends Exception {

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
