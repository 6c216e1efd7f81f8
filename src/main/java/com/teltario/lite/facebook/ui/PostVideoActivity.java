/*
 * Screen for composing a video post. It shows the video's thumbnail with a play button, a
 * description box and a message tag, and on the publish action hands them to a
 * VideoUploadCallback. On first creation the app name, thumbnail path, video URI and tag come from
 * the launching intent's extras. After recreation they come from the saved state, which
 * onSaveInstanceState writes back under the same keys. The callback and its listener are static,
 * so setPublishCallback must run before publish is pressed; otherwise publishing does nothing.
 */
package com.teltario.lite.facebook.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.lite.facebook.IdResources;
import com.teltario.lite.facebook.LayoutResources;
import com.teltario.lite.facebook.MenuResources;
import com.teltario.lite.facebook.VideoUploadCallback;
import com.teltario.lite.facebook.callback.ErrorCallback;
import com.teltario.lite.facebook.request.FacebookManager;
import com.teltario.lite.facebook.g.TypefaceCache;

public class PostVideoActivity extends Activity {

	private String appName;
	private String thumbnailPath;
	Uri dataUri;
	private String messageTag;
	EditText descriptionEditText;
	FacebookManager session;

	/**
	 * Static fields, shared by every instance and kept across recreation of the activity; they are
	 * set only through setPublishCallback.
	 */
	private static ErrorCallback sPublishCallback = null;
	private static ErrorCallback sPublishListener = null;

	/**
	 * Needs setContentView, messageTag and thumbnailPath in place first. Sizes come from the full
	 * display size, including system bars: on 1080x1920 the outer margins are 32 px at the sides
	 * and 77 px on top.
	 */
	private void setupViews() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		RelativeLayout layout = (RelativeLayout) findViewById(IdResources.post_video_layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
				.getLayoutParams();
		params.setMargins(Math.round(width * 0.03f),
				Math.round(height * 0.04f), Math.round(width * 0.03f), 0);
		layout.setLayoutParams(params);

		RelativeLayout infoLayout = (RelativeLayout) findViewById(IdResources.info_content);
		descriptionEditText = (EditText) infoLayout
				.findViewById(IdResources.video_description);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Description box is 15% of screen height, 288 px on a 1920 px screen.
		params.height = Math.round(height * 0.15f);
		descriptionEditText.setTypeface(TypefaceCache.getTypeface(this,
				"fonts/Roboto-Regular.ttf"));
		descriptionEditText.setLayoutParams(params);

		TextView tagView = (TextView) infoLayout
				.findViewById(IdResources.video_post_tag);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.BELOW, descriptionEditText.getId());
		// The cast truncates rather than rounds: 1920 * 0.09 = 172.8 gives 172 px.
		params.height = (int) (height * 0.09f);
		tagView.setText(messageTag);
		tagView.setTypeface(TypefaceCache.getTypeface(this,
				"fonts/Roboto-Light.ttf"));
		tagView.setLayoutParams(params);

		RelativeLayout contentLayout = (RelativeLayout) findViewById(IdResources.video_content);
		RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout
				.getLayoutParams();
		contentParams.setMargins(0, Math.round(height * 0.04f), 0,
				Math.round(height * 0.04f));
		contentLayout.setLayoutParams(contentParams);

		ImageView thumbnailView = (ImageView) contentLayout
				.findViewById(IdResources.video_thumbnail);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// decodeFile returns null when the file can't be decoded, and the thumbnail view then
		// shows nothing.
		Bitmap image = BitmapFactory.decodeFile(thumbnailPath, options);
		thumbnailView.setImageBitmap(image);

		ImageButton playButton = (ImageButton) contentLayout
				.findViewById(IdResources.play_button);
		playButton.setVisibility(View.VISIBLE);
		playButton.setOnClickListener(new VideoPlayClickListener(this));
	}

	/**
	 * The listener is passed on to the upload call as its last argument.
	 */
	public static void setPublishCallback(ErrorCallback callback,
			ErrorCallback listener) {
		sPublishCallback = callback;
		sPublishListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.activity_post_video);

		session = FacebookManager.getInstance(this);

		// A fresh launch reads the intent extras; recreation reads the bundle from
		// onSaveInstanceState. The data path must be present, since Uri.parse throws on null.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			appName = intent
					.getStringExtra("com.light.facebook.action.data.app_name");
			thumbnailPath = intent
					.getStringExtra("com.light.facebook.action.data.thumbnail_path");
			dataUri = Uri
					.parse(intent
							.getStringExtra("com.light.facebook.action.data.data_path"));
			messageTag = intent
					.getStringExtra("com.light.facebook.action.data.message_tag");
		} else {
			appName = savedInstanceState
					.getString("com.light.facebook.action.data.app_name");
			thumbnailPath = savedInstanceState
					.getString("com.light.facebook.action.data.thumbnail_path");
			dataUri = Uri
					.parse(savedInstanceState
							.getString("com.light.facebook.action.data.data_path"));
			messageTag = savedInstanceState
					.getString("com.light.facebook.action.data.message_tag");
		}

		// The up press arrives as android.R.id.home in onOptionsItemSelected, which finishes the
		// screen.
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		ab.setTitle(appName);

		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuResources.post_video_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == IdResources.action_publish) {
			String description = descriptionEditText.getText().toString();
			// Publishing only goes ahead when the callback is a VideoUploadCallback. Otherwise
			// nothing happens and the screen stays open.
			if (sPublishCallback != null
					&& sPublishCallback instanceof VideoUploadCallback) {
				if (!TextUtils.isEmpty(messageTag)) {
					// Three line breaks separate the text from the tag: "Nice" with tag "#trip"
					// becomes "Nice\n\n\n#trip". An empty tag adds nothing.
					description = description + "\n\n\n" + messageTag;
				}

				// substring(7) strips the "file://" scheme prefix
				((VideoUploadCallback) sPublishCallback).uploadVideo("",
						description, dataUri.toString().substring(7), appName,
						1, sPublishListener);
				// The screen closes right after the upload is handed to the callback.
				finish();
			}
		} else if (id == android.R.id.home) {
			finish();
		}
		// The superclass still sees every item, whether handled here or not.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(
				"com.light.facebook.action.data.app_name", appName);
		outState.putString(
				"com.light.facebook.action.data.thumbnail_path",
				thumbnailPath);
		// Stored as a string and turned back into a Uri by onCreate.
		outState.putString("com.light.facebook.action.data.data_path",
				dataUri.toString());
		outState.putString(
				"com.light.facebook.action.data.message_tag",
				messageTag);
	}

}
