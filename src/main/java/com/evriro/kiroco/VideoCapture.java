package com.evriro.kiroco;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Records a camera video to /sdcard/kirocovideo.3gp, the file the send screens attach. The button
 * starts recording, and a second press stops it and returns RESULT_OK.
 */
public class VideoCapture extends Activity {

	static final String VIDEO_PATH = "/sdcard/kirocovideo.3gp";

	EsdacLogging el;
	private MediaRecorder recorder;
	private SurfaceView preview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		el = new EsdacLogging("KIROCO");
		preview = (SurfaceView) findViewById(R.id.videoview);
	}

	public void recordButClicked(View v) {
		if (recorder == null) {
			try {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				recorder.setOutputFile(VIDEO_PATH);
				recorder.setPreviewDisplay(preview.getHolder().getSurface());
				recorder.prepare();
				recorder.start();
				((Button) v).setText("Stop");
				el.LogDebug("Recording video to " + VIDEO_PATH);
			} catch (Exception e) {
				el.LogException(e);
				releaseRecorder();
				Toast.makeText(this, "The video could not be recorded.", Toast.LENGTH_LONG).show();
			}
		} else {
			boolean recorded = stopRecorder();
			if (recorded) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}

	/**
	 * Stops and releases a running recorder; true when a video was written.
	 */
	private boolean stopRecorder() {
		if (recorder == null) {
			return false;
		}
		boolean recorded = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() fails when nothing was recorded yet.
			el.LogException(e);
			recorded = false;
		}
		releaseRecorder();
		return recorded;
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
