/*
 * Handles decode results on the handler's thread. A finished icon is cached and drawn only if its
 * view still shows that file, and the callback runs either way. A decode error restarts decoding.
 * It touches adapter state: the bitmap cache under the FileListAdapter2 class lock, and the decode
 * thread under decodeLock.
 */
package com.teltario.filemanager.adapter;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.remote.utility.RemoteVFile;

import java.io.File;

class IconDecodeHandler implements Handler.Callback { 
	final FileListAdapter2 adapter;
	
    IconDecodeHandler(FileListAdapter2 _adapter) {
    	adapter = _adapter;
    }

	@Override
 	public boolean handleMessage(Message msg) {
 		boolean handled = false;
 		
 		switch(msg.what) {
	 		case 0:
	 		{
	 			Log.d("ItemIcon", "MSG_DECODE_FINISH");
				IconRequest request = (IconRequest)msg.obj;
				// The view's tag holds the path it currently shows, so a recycled view now tagged
				// with another path keeps its own image.
				if (request.imageView.getTag() != null &&
					request.file.getAbsolutePath().startsWith((String)request.imageView.getTag())) {
					Log.d("ItemIcon", "set image");
					// Type 1 results are drawn but never cached.
					if (request.type != 1) {
		        		synchronized (FileListAdapter2.class) {
		    				BitmapCacheEntry entry = new BitmapCacheEntry(adapter, 
		    															  request.bitmap, 
		    															  request.file.lastModified());
		    				String key;
		    				// Remote files of storage type 104 are cached under path plus file id
		    				if (request.file.getVFileType() == 3 && ((RemoteVFile)request.file).getStorageType() == 104) {
		    					key = request.file.getAbsolutePath() + File.separator + ((RemoteVFile)request.file).getFileID();
		    				} else {
		    					key = request.file.getAbsolutePath();
		    				}
		    				adapter.bitmapCache.put(key, entry);
		    			}
					}
					BitmapDrawable icon = new BitmapDrawable(request.bitmap);
					request.imageView.setBackgroundDrawable(icon);
					request.imageView.setImageBitmap(null);
				}
				
				if (request.callback != null) {
					request.callback.onIconLoaded(request.bitmap);
				}
				handled = true;
	 		}
	 		break;
	 		
	 		case 1:
	 		{
		 		synchronized(adapter.decodeLock) {
					Log.d("ItemIcon", "MSG_DECODE_ERROR");
					// Drops the failed thread's reference before asking the adapter to start
					// decoding again.
					adapter.decodeThread = null;
					adapter.startDecodeThread();
					handled = true;
				}
	 		}
	 		break;
 		}
 		
 		return handled;
 	}
}
