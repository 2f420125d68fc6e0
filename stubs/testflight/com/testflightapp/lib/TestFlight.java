// Plain stand-in for the beta-testing library's TestFlight (com.testflightapp.lib), which no
// registry serves. Only the member the app calls; it does nothing.
package com.testflightapp.lib;

import android.app.Application;

public class TestFlight {
	public static void takeOff(Application application, String appToken) {
	}
}
