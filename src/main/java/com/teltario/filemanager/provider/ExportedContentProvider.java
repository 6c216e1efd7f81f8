/*
 * Base for content providers that runs the application's global init with the provider's context
 * as soon as the provider is created.
 */
package com.teltario.filemanager.provider;

import android.content.ContentProvider;

import com.teltario.filemanager.activity.FileManagerApplication;

public abstract class ExportedContentProvider extends ContentProvider{

	@Override
	public boolean onCreate() {
		FileManagerApplication.init(this.getContext());
		return true;
	}

}
