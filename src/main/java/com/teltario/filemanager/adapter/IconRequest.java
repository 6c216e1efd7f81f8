/*
 * Carries one icon job: the file and target view in, the decoded bitmap out, with type deciding
 * whether the handler caches the result.
 */
package com.teltario.filemanager.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.teltario.filemanager.utility.VFile;

class IconRequest {
	public IconLoadCallback callback;
	public VFile            file;
	public ImageView        imageView;
	public Bitmap           bitmap;
	public int              type;
	public int              position;
	
	final FileListAdapter2 adapter;
	IconRequest(FileListAdapter2 _adapter) {
		adapter = _adapter;
	}
}
