package com.teltario.filemanager.samba;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.Character.UnicodeBlock;
import java.net.URLEncoder;

public class SambaUrlBuilder {
	/**
	 * These fields keep the constructor's values unchanged. buildUrl edits only its parameter
	 * copies, so repeated getUrl calls give the same result.
	 */
	String domain;
	String host;
	String userInput;
	String userName;
	String password;

	public SambaUrlBuilder(String domain, String host, String user,
			String password) {
		this.domain = domain;
		this.host = host;
		this.userInput = user;
		this.password = password;
	}

	/**
	 * Null or empty input returns an empty result.
	 */
	private static String encodeSegment(String segment) {
		StringBuilder url = new StringBuilder();
		try {
			if(!TextUtils.isEmpty(segment)){
				char[] segmentArray = segment.toCharArray();
				for (int i = 0; i < segmentArray.length; i++) {
					// Spaces, CJK or full-width characters and the halves of a surrogate pair are
					// kept as they are. Every other char is URL-encoded alone, so "a@b" becomes
					// "a%40b".
					if (segmentArray[i] == ' ' || isWideChar(segmentArray[i])
							|| Character.isSurrogate(segmentArray[i])) {
						url.append(segmentArray[i]);
					} else {
						url.append(URLEncoder.encode(String
								.valueOf(segmentArray[i]), "utf-8"));
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url.toString();
	}

	private String buildUrl(String domain, String host, String userInput,
			String password) {
		 // File.separator is "/" on Android, so that is the first separator tried.
		 String file_seprator=File.separator;

		userName = userInput;
		if (userInput.contains(file_seprator)) {
			// Limit -1 keeps trailing empty parts, and only the first two parts are used.
			// "WORK/guest" gives domain "WORK" and user "guest", while "a/b/c" drops "c".
			String usr[] = userInput.split(file_seprator, -1);
			domain = usr[0];
			userInput = usr[1];
			userName = userInput;
		}else if(userInput.contains("\\")){
			String usr[] = userInput.split("\\\\", -1);
			domain = usr[0];
			userInput = usr[1];
			userName = userInput;
		}
		domain = encodeSegment(domain);
		userInput = encodeSegment(userInput);
		password = encodeSegment(password);
		if (domain.length() > 0 && password.length() > 0) {
			return "smb://" + domain + ";" + userInput + ":" + password + "@"
					+ host + file_seprator;
		} else if (password.length() < 1) {
			return "smb://" + host + file_seprator;
		} else {
			return "smb://" + userInput + ":" + password + "@" + host + file_seprator;
		}
	}

	private static boolean isWideChar(char ch) {
		UnicodeBlock ub = UnicodeBlock.of(ch);

		// General punctuation counts as wide here, so a char such as an ellipsis is kept
		// unencoded.
		return (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
				|| (ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
				|| (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
				|| (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B)
				|| (ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
				|| (ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
				|| (ub == UnicodeBlock.GENERAL_PUNCTUATION);
	}

	public String getUserName() {
		return userName;
	}

	public String getUrl() {
		return buildUrl(domain, host, userInput, password);
	}
}
