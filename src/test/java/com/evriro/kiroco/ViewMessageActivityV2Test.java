/*
 * Checks what ViewMessageActivityV2 shows for each of three starts: with a jewelleryId as after a
 * tag tap, with a msg_id as from the timeline, and with no extras. latestMessage stores a fresh
 * number as phone_number, sends to it from the inherited allowedSender, and calls
 * CommonUtilities.displayServiceMessage so the message is saved as the latest. Timeline rows are
 * written straight through TimelineDBHandler.
 */
package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** View a message (ViewMessageActivityV2). */
public class ViewMessageActivityV2Test extends ReceiverServerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Activity view(Intent intent) {
		return Robolectric.buildActivity(ViewMessageActivityV2.class, intent).setup().get();
	}

	private static String text(Activity a) {
		return ((TextView) a.findViewById(R.id.message_TV)).getText().toString();
	}

	/**
	 * Null when the ImageView has no drawable; the cast throws if the drawable is not a bitmap.
	 */
	private static BitmapDrawable picture(Activity a) {
		return (BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView)).getDrawable();
	}

	/** Saves the newest message of a new sender for this device, as the push and the new-sender screen do. */
	private void latestMessage(String text, String fileName, byte[] file) throws Exception {
		// A fresh number, so the server's messages for it are only the ones this test sends.
		String mob = number();
		prefs().edit().putString("phone_number", mob).commit();
		send(allowedSender(mob), mob, text, fileName, file);
		// The message must already be saved on the device before any screen opens.
		CommonUtilities.displayServiceMessage(app, "true", false);
	}

	@Test
	public void latestSavedMessageIsShownWithItsPicture() throws Exception {
		latestMessage("Look at this", "p.jpg", jpeg());

		// as NewMessageActivity starts it after a tag tap
		Activity a = view(new Intent(app, ViewMessageActivityV2.class).putExtra("jewelleryId", "04A1"));
		assertEquals("Look at this", text(a));
		// The bitmap width shows that the sent picture was decoded and set in the ImageView.
		assertEquals(8, picture(a).getBitmap().getWidth());
		// A picture message hides the video view.
		assertEquals(View.GONE, a.findViewById(R.id.videoView).getVisibility());
	}

	@Test
	public void timelineEntryWhenMsgIdGivenElseTheSavedVideo() throws Exception {
		TimelineDBHandler db = new TimelineDBHandler(app);
		db.addTimelineEntry(new TimelineEntry("m7", "alice", "2024-01-02 03:04:05", "From the timeline", jpeg()));
		// A second timeline row, so that finding m7 requires a lookup by msg_id rather than just
		// taking a single row.
		db.addTimelineEntry(new TimelineEntry("m8", "alice", "2024-01-03 03:04:05", "Another", null));
		db.close();
		// The saved latest message is a video, unlike the m7 timeline row.
		latestMessage("A video", "v.3gp", "video bytes".getBytes());

		// as MessagesActivity starts it for a bubble
		Activity a = view(new Intent(app, ViewMessageActivityV2.class).putExtra("msg_id", "m7").putExtra("back_quits", false));
		assertEquals("From the timeline", text(a));
		assertEquals(8, picture(a).getBitmap().getWidth());

		// With no extras, the screen shows the saved latest message.
		Activity latest = view(new Intent(app, ViewMessageActivityV2.class));
		assertEquals("A video", text(latest));
		// A null drawable means no picture is shown for the video message.
		assertNull(picture(latest));
		VideoView video = latest.findViewById(R.id.videoView);
		assertEquals(View.VISIBLE, video.getVisibility());
		// The video plays from the app file latest_vid, so the saved latest video is read from
		// there.
		assertEquals(app.getFileStreamPath("latest_vid").getPath(), shadowOf(video).getVideoPath());
	}
}
