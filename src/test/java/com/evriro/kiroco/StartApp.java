/*
 * Launches the app for a person to look at, not to check. main runs the launch test through
 * JUnitCore so that Robolectric and the ServerTest server are in place, prints any failure traces,
 * and exits with 0 on success and 1 otherwise. launch resolves the launcher activity from the
 * package manager's launch intent, builds it and idles the main looper. It then prints the visible
 * texts of the screen and of any showing dialog, and saves a PNG of whichever of the two was
 * printed last. GraphicsMode NATIVE lets the drawing produce real pixels for that screenshot.
 */
package com.evriro.kiroco;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric plays Android, with the server stand-in running. It launches the
 * manifest's launcher activity, prints the texts of the visible screen and dialog and writes a
 * screenshot to target/start-screen.png.
 *   mvn -q test-compile exec:java
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

	public static void main(String[] args) {
		// Going through JUnitCore, not calling launch directly, is what applies the
		// RobolectricTestRunner named in ServerTest's @RunWith.
		Result result = JUnitCore.runClasses(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		System.out.println("Server stand-in: " + server.baseUrl());
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work the activity posted during start-up, such as a dialog shown after onCreate,
		// before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen " + launcher.getSimpleName() + ":");
		printTexts(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog returns null when no dialog was made, and a dismissed dialog is skipped.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			// From here on, the screenshot is taken of the dialog's window instead of the
			// activity's.
			screen = dialog.getWindow().getDecorView();
			printTexts(screen);
		}
		// Sized from the laid-out view; a width or height of 0 would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// A relative path, resolved against the working directory; FileOutputStream throws if the
		// target directory is missing.
		File file = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Both INVISIBLE and GONE hide the view together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels print too; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
