package com.teltario.service.cloudstorage.dataprovider.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes a cache file name out of any text (account names, cloud paths): every character that a
 * file name may not hold, '/' among them, is percent-encoded.
 */
public class FileNameEncoder {
	public static String encodeName(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
