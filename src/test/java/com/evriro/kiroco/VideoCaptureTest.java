/*
 * Follows a video from the send screen's "Video" button, through VideoCapture, to a message stored
 * on the test server. SendMessageActivityTest's helpers create the sender, the recipient linked to
 * a tag, and the send screen. VideoCapture is built from the intent the send screen started for a
 * result, and its record button is pressed twice. Known bytes are written to the recorder's output
 * path between the two presses, and the result is handed back to the send screen. After Send, the
 * server's copy must hold those same bytes.
 */
package com.evriro.kiroco;

import static com.evriro.kiroco.SendMessageActivityTest.recipient;
import static com.evriro.kiroco.SendMessageActivityTest.sender;
import static com.evriro.kiroco.SendMessageActivityTest.start;
import static com.evriro.kiroco.SendMessageActivityTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

public class VideoCaptureTest extends ServerTest {

	@Test
	public void recordedVideoIsAttachedAndSent() throws Exception {
		String user = sender(), to = number();
		recipient(user, to, "Ring", "Ann", "04AA0906");
		SendMessageActivity send = start();
		press(send, "Video");
		// This one intent is used twice: to build VideoCapture, and later to route its result back
		// to the send screen.
		IntentForResult started = shadowOf(send).getNextStartedActivityForResult();
		VideoCapture capture = Robolectric.buildActivity(VideoCapture.class, started.intent).setup().get();

		Button record = capture.findViewById(R.id.mybutton);
		record.performClick();
		// the recorder is the host's shadow: it is set up for the file the send screens read, and records
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(capture, "recorder"));
		assertEquals("/sdcard/kirocovideo.3gp", recorder.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// what the device's recorder writes there (/sdcard is a plain directory on this host)
		File video = new File(recorder.getOutputPath());
		// mkdirs returns false if the directory already existed, so madeDir records whether
		// cleanup may remove it.
		boolean madeDir = video.getParentFile().mkdirs();
		byte[] bytes = "3gp video bytes".getBytes("UTF-8");
		Files.write(video.toPath(), bytes);
		try {
			// The second click stops recording, sets RESULT_OK and finishes the capture screen.
			record.performClick();
			assertTrue(capture.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

			shadowOf(send).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
			assertEquals("Video Attached", ((TextView) send.findViewById(R.id.smAttachmentTV)).getText().toString());
			type(send, "Watch this");
			press(send, "Send");
			idleUntil(send::isFinishing);

			// The recipient number is fresh, so the first message stored for it is this send.
			Map<String, Object> m = server.messagesFor(to).get(0);
			assertEquals("Watch this", m.get("message"));
			assertEquals("1", m.get("contains_video"));
			// Downloading video_url and comparing the bytes shows that the file went up with the
			// send and is served back unchanged.
			try (InputStream in = new URL((String) m.get("video_url")).openStream()) {
				assertArrayEquals(bytes, in.readAllBytes());
			}
		} finally {
			// Runs even when an assertion fails; the parent directory is removed only if this test
			// created it.
			video.delete();
			if (madeDir) {
				video.getParentFile().delete();
			}
		}
	}
}
