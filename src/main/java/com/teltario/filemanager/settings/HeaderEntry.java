package com.teltario.filemanager.settings;

public class HeaderEntry {
	final SettingActivity activity;
	public int position;
	public String key;
	public String title;

	public HeaderEntry(SettingActivity activity, String title,
			String key, int position) {
		this.activity = activity;
		this.title = title;
		this.key = key;
		this.position = position;
	}
}
