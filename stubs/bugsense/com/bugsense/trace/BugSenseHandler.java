// Plain stand-in for the crash-reporting library's BugSenseHandler (com.bugsense.trace), which no
// registry serves. Only the member the app calls; it does nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
	public static void initAndStartSession(Context context, String apiKey) {
	}
}
