package com.evriro.kiroco;

/**
 * Settings shared by the whole app: server URLs, billing keys and database names.
 * The server's base URL can be pointed elsewhere with the system property "kiroco.server.url"
 * (e.g. http://127.0.0.1:8088/). It must be set before the first app class loads, since several
 * classes copy apiUrl into static fields.
 */
public class KirocoProperties {

	private static KirocoProperties instance;

	public final String serverUrl = System.getProperty("kiroco.server.url", "http://api.server.example/");
	public final String apiUrl = serverUrl + "api/";
	public final String registerUrl = serverUrl + "api/gcm/register";
	public final String uploadThumbUrl = serverUrl + "uploads/thumbs/";

	public final boolean buildForChina = false;

	//In-app billing product ids for the message timeline.
	public final String TIMELINE_SKU = "timeline";
	public final String OLD_TIMELINE_SKU = "message_timeline";
	public final String base64EncodedPublicKey = "YOUR_BILLING_PUBLIC_KEY";

	public final String kirocoTouchDb = "kirocoTouchDb";
	public final int kirocoTouchDbVersion = 1;
	public final String timelineDbTableName = "timeline";

	public static synchronized KirocoProperties getInstance() {
		if (instance == null) {
			instance = new KirocoProperties();
		}
		return instance;
	}
}
