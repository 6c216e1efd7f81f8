package com.teltario.lite.facebook.ui;

import android.content.Intent;
import android.view.View;

class VideoPlayClickListener implements View.OnClickListener {
	final PostVideoActivity activity;

	VideoPlayClickListener(PostVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The data is set before the null check, so a null dataUri still launches the viewer.
		Intent intent = new Intent(Intent.ACTION_VIEW)
		.setDataAndType(activity.dataUri, "video/*");
		if(activity.dataUri != null) {
			String dataUriPath = activity.dataUri.toString();
			int titleStart = dataUriPath.lastIndexOf("/") + 1;
			int titleEnd = dataUriPath.lastIndexOf(".");
			// The title is the file name without its extension: ".../clips/trip.mp4" gives "trip".
			// Without a dot after its last slash, the whole last segment is the title.
			intent.putExtra(Intent.EXTRA_TITLE, dataUriPath.substring(titleStart, titleEnd < titleStart ? dataUriPath.length() : titleEnd));
		}
		activity.startActivity(intent);
	}
	
}
