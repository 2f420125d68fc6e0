// Plain stand-in for the push library's GCMBroadcastReceiver (com.google.android.gcm), which no
// registry serves. Like the library's receiver it starts <package>.GCMIntentService with the
// received intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
