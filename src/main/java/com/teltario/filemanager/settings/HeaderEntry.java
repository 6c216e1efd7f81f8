/*
 * Holds one settings header's title, preference key and list position, together with the settings
 * activity it belongs to.
 */
package com.teltario.filemanager.settings;

import com.teltario.filemanager.activity.FileManagerSettingActivity;

public class HeaderEntry {
	final FileManagerSettingActivity activity;
	public int position;
	public String key;
	public String title;

	public HeaderEntry(FileManagerSettingActivity activity, String title,
			String key, int position) {
		this.activity = activity;
		this.title = title;
		this.key = key;
		this.position = position;
	}
}
