/*
 * Encrypts and decrypts strings with AES-CBC under a 128-bit key built from the app's package name
 * and the device's ANDROID_ID. encrypt puts a fresh random 16-byte IV in front of the ciphertext
 * and Base64-encodes the whole; decrypt splits that layout apart again. Either method returns null
 * on any failure instead of throwing. md5Hex is a separate static helper that gives a lowercase
 * hex MD5 digest.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a stored password readable only on this device: AES with a key made from the app's
 * package and the device's ANDROID_ID; md5Hex gives the hex MD5 digest the servers compare.
 */
public class DeviceCipher {
	private final SecretKeySpec key;

	public DeviceCipher(Context context) {
		String seed = context.getPackageName() + "/" + Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The 32-byte SHA-256 digest of "package/ANDROID_ID" is cut to its first 16 bytes, which
		// makes an AES-128 key.
		key = new SecretKeySpec(Arrays.copyOf(digest("SHA-256", seed), 16), "AES");
	}

	public String encrypt(String plain) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// The output is the IV in bytes 0..15, then the ciphertext, and decrypt relies on this
			// order. For example, a 5-byte plaintext pads to 16 bytes, so 32 bytes are
			// Base64-encoded.
			byte[] all = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, all, iv.length, body.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	public String decrypt(String encrypted) {
		try {
			byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is read from the first 16 bytes and the rest is decrypted. Input shorter than
			// 16 bytes, a different key or corrupt data all end in the catch and give null.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public static String md5Hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest("MD5", text)) {
			// %02x keeps a leading zero and prints a negative byte unsigned, so each byte gives
			// exactly two characters, 32 in all for MD5.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// The checked lookup exception becomes an unchecked one, so the constructor and md5Hex
			// need no try block.
			throw new IllegalStateException(e);
		}
	}
}
