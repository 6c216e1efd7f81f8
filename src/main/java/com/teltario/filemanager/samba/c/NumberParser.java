package com.teltario.filemanager.samba.c;

public final class NumberParser {
	public static final long parseLong(String value) {
		long l = 0L;
		try {
			l = Long.parseLong(value);
			return l;
		} catch (Exception e) {
			return l;
		}
	}
}
