package com.evriro.kiroco;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/**
 * Base of the app's tests: starts the server stand-in once and points KirocoProperties at it
 * before any app class loads (several copy apiUrl into static fields).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected static final ApiServer server = startServer();

	static ApiServer startServer() {
		ApiServer started = ApiServer.start(0);
		System.setProperty("kiroco.server.url", started.baseUrl());
		return started;
	}
}
