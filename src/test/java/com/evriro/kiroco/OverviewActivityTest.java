package com.evriro.kiroco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


public class OverviewActivityTest extends ServerTest {

	@Test
	public void firstRunAsksForPhoneNumberAndPassword() {
		Robolectric.buildActivity(OverviewActivity.class).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals("Please Enter The Phone Number And Password To Associate With Your Kiroco Account", message.getText().toString());
	}
}
