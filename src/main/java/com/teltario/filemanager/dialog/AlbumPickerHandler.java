/*
 * Receives the result of a Picasa sync request on the handler's thread and records it on the
 * picker. Code 0 marks the picker synced and reloads its albums, while codes 1 and 2 mark it
 * unsynced.
 */
package com.teltario.filemanager.dialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class AlbumPickerHandler extends Handler {
	final AlbumPicker picker;

	AlbumPickerHandler(AlbumPicker picker) {
		this.picker = picker;
	}

	@Override
	public void handleMessage(Message paramMessage) {

        switch (paramMessage.what) {


		case 0:
			if(AlbumPicker.DEBUG) Log.d("AlbumPicker", "request picasa sync and then get message: SYNC_RESULT_SUCCESS");
			picker.isPicasaSynced = true;
			// Albums are reloaded only when an adapter already exists; otherwise the flag alone
			// carries the success forward.
			if(picker.albumAdapter != null)
				picker.updateAlbums(false);
            break;

		case 1:
			if(AlbumPicker.DEBUG) Log.d("AlbumPicker", "request picasa sync and then get message: SYNC_RESULT_CANCELLED");
			picker.isPicasaSynced = false;
			break;

		case 2:
			if(AlbumPicker.DEBUG) Log.e("AlbumPicker", "request picasa sync and then get message: SYNC_RESULT_ERROR");
			picker.isPicasaSynced = false;
			break;

			default:
			break;
		}
	}
}
