/*
 * Parses a decimal long and returns 0 for null or malformed input such as "12a".
 */
package com.teltario.filemanager.samba.c;

public final class NumberParser {
	public static final long parseLong(String value) {
		long number = 0L;
		try {
			number = Long.parseLong(value);
			return number;
		} catch (Exception e) {
			return number;
		}
	}
}
