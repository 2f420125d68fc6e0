/*
 * onCreate picks where the message comes from. With a msg_id extra, it loads that entry through
 * TimelineDBHandler and shows its text and thumbnail. Otherwise it reads the files saved for the
 * latest message and shows its picture or plays its video, as the media type file says. readFile
 * turns a missing or unreadable file into "". The back key's behaviour follows the back_quits
 * extra, and ActionBarUtil builds and handles the menu.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * Shows one message: the timeline entry named by the extra msg_id, or else the latest message the
 * services saved (latest_message, latest_message_media_type, latest_pic.jpg / latest_vid in the
 * app's files). With back_quits (default true) back sends the task to the background.
 */
public class ViewMessageActivityV2 extends Activity {

	EsdacLogging el;
	/**
	 * Stays true when the intent has no extras at all.
	 */
	private boolean backQuits = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_message_v2);
		el = new EsdacLogging("KIROCO");

		TextView messageTV = (TextView) findViewById(R.id.message_TV);
		ImageView imageIV = (ImageView) findViewById(R.id.imageView);
		VideoView videoVV = (VideoView) findViewById(R.id.videoView);

		String msgId = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			msgId = extras.getString("msg_id");
			backQuits = extras.getBoolean("back_quits", true);
		}

		if (msgId != null) {
			el.LogDebug("Showing timeline message " + msgId);
			TimelineDBHandler db = new TimelineDBHandler(this);
			TimelineEntry te = db.getTimelineEntry(msgId);
			// The database is closed as soon as the entry has been read, before anything is shown.
			db.close();
			messageTV.setText(te.getMessage());
			byte[] thumb = te.getThumb();
			// An entry without a thumbnail leaves the image view empty.
			if (thumb != null) {
				imageIV.setImageBitmap(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
			}
		} else {
			el.LogDebug("Showing the latest saved message");
			messageTV.setText(readFile("latest_message"));
			// Any type other than exactly "Image" or "Video", including "" from a missing file,
			// shows the text only. The comparison is case-sensitive.
			String mediaType = readFile("latest_message_media_type");
			if (mediaType.equals("Image")) {
				imageIV.setImageBitmap(BitmapFactory.decodeFile(getFileStreamPath("latest_pic.jpg").getPath()));
			} else if (mediaType.equals("Video")) {
				// The video view is made visible only in this branch; for other messages it keeps
				// the visibility the layout gives it.
				videoVV.setVisibility(View.VISIBLE);
				videoVV.setVideoPath(getFileStreamPath("latest_vid").getPath());
				videoVV.start();
			}
		}
	}

	/**
	 * Returns the text of a file in the app's files, or "" when there is none.
	 */
	private String readFile(String name) {
		// Every failure here, a missing file included, is logged and gives "".
		try {
			FileInputStream in = openFileInput(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			// The bytes are decoded with the platform's default charset.
			return new String(bytes.toByteArray());
		} catch (Exception e) {
			el.LogException(e);
			return "";
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backQuits) {
			el.LogDebug("Moving Activity To Back");
			// moveTaskToBack(true) moves the whole task behind other tasks even when this activity
			// isn't its root, and finish removes this screen from it. Returning true consumes the
			// key.
			moveTaskToBack(true);
			finish();
			return true;
		}
		// With back_quits false, or for any other key, the default handling applies.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBarUtil abu = new ActionBarUtil();
		// ActionBarUtil fills the menu before the base call decides whether it is shown.
		return super.onCreateOptionsMenu(abu.ProcessOnCreateOptionsMenu(menu, this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionBarUtil abu = new ActionBarUtil();
		return abu.ProcessOnOptionItemSelected(item, this);
	}
}
