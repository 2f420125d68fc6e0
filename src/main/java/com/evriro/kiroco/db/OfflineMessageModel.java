/*
 * Keeps messages offline in stored_messages, each row holding the server's message id, sender,
 * date, text, two flags and the media URLs with their downloaded bytes. createFromJsonArray is the
 * bulk path: for each JSON object it downloads image and video through getBlob, then inserts a
 * row. Lookups go either by the local _id or by the server id and return cursors the caller must
 * close. Like the other models it needs DatabaseModel.open() to have set mDb.
 */
package com.evriro.kiroco.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineMessageModel extends DatabaseModel {

	public static final String DATABASE_TABLE = "stored_messages";
	private static final String KEY_ID = "id";
	private static final String KEY_FROM = "msg_from";
	private static final String KEY_DATE_CREATED = "date_created";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_CONTAINS_IMAGE = "contains_image";
	private static final String KEY_CONTAINS_VIDEO = "contains_video";
	private static final String KEY_IMAGE_URL = "image_url";
	private static final String KEY_VIDEO_URL = "video_url";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_VIDEO = "video";

	public static String[] DEFAULT_FIELDS = { KEY_ROWID, KEY_ID, KEY_FROM,
			KEY_DATE_CREATED, KEY_MESSAGE, KEY_CONTAINS_IMAGE,
			KEY_CONTAINS_VIDEO, KEY_IMAGE_URL, KEY_VIDEO_URL, KEY_IMAGE,
			KEY_VIDEO };

	public static final String DROP_STATEMENT = "DROP TABLE IF EXISTS stored_messages;";

	public static final String CREATE_STATEMENT = "create table if not exists stored_messages (_id integer primary key autoincrement, id text not null, msg_from text not null, date_created timestamp not null, message text not null, contains_image tinyint not null, contains_video tinyint not null, image_url text not null DEFAULT '', video_url text not null DEFAULT '', image blob null, video blob null );";

	public OfflineMessageModel(Context context) {
		super(context);
	}

	public long create(String keyID, String from, String dateCreated,
			String message, boolean containsImage, boolean containsVideo,
			String imageUrl, String videoUrl, byte[] image, byte[] video) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, keyID);
		initialValues.put(KEY_FROM, from);
		initialValues.put(KEY_DATE_CREATED, dateCreated);
		initialValues.put(KEY_MESSAGE, message);
		// The booleans are bound as 1 and 0 in the tinyint columns.
		initialValues.put(KEY_CONTAINS_IMAGE, containsImage);
		initialValues.put(KEY_CONTAINS_VIDEO, containsVideo);
		initialValues.put(KEY_IMAGE_URL, imageUrl);
		initialValues.put(KEY_VIDEO_URL, videoUrl);
		// Only image and video may be null; every other column but _id is not null, so a null
		// there makes insert fail and return -1.
		initialValues.put(KEY_IMAGE, image);
		initialValues.put(KEY_VIDEO, video);

		long ret = mDb.insert(DATABASE_TABLE, null, initialValues);

		return ret;
	}

	private byte[] getBlob(String url) {

		byte[] bytes = null;

		try {
			// An empty url returns null without any network access; a null url throws inside the
			// try and also ends as null.
			if (!url.equals("")) {
				URL blobUrl = new URL(url);
				URLConnection ucon = blobUrl.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(500);
				int current = 0;
				// Bytes are copied one at a time into a buffer that starts at 500 bytes and grows
				// as needed, so the whole body is held in memory.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				bis.close();
				bytes = baf.toByteArray();
			}
		} catch (Exception e) {
		}

		// Any failure, from a bad URL, the connection or a read, is caught above, so null means
		// either no URL or a failed download.
		return bytes;
	}

	public boolean createFromJsonArray(JSONArray jsonArray) throws Exception {

		try {
			// One ContentValues is reused for every element and cleared at the top of each pass so
			// no value carries over from the previous message.
			ContentValues values = new ContentValues();

			for (int i = 0; i < jsonArray.length(); i++) {
				values.clear();
				JSONObject messageObject = jsonArray.getJSONObject(i);

				// Both downloads finish before the insert, element by element, so the call blocks
				// for as long as all media in the array takes to fetch.
				byte[] image = getBlob(messageObject.getString("image_url"));
				byte[] video = getBlob(messageObject.getString("video_url"));

				values.put(KEY_ID, messageObject.getString("id"));
				values.put(KEY_FROM, messageObject.getString("from"));
				values.put(KEY_DATE_CREATED,
						messageObject.getString("date_created"));
				values.put(KEY_MESSAGE, messageObject.getString("message"));
				// The flags come from getInt, so the JSON must carry a number or numeric string
				// here; a true or false value throws JSONException.
				values.put(KEY_CONTAINS_IMAGE,
						messageObject.getInt("contains_image"));
				values.put(KEY_CONTAINS_VIDEO,
						messageObject.getInt("contains_video"));
				values.put(KEY_IMAGE_URL, messageObject.getString("image_url"));
				values.put(KEY_VIDEO_URL, messageObject.getString("video_url"));
				values.put(KEY_IMAGE, image);
				values.put(KEY_VIDEO, video);
				long saved = mDb.insert(DATABASE_TABLE, null, values);

				el.LogDebug("Saved message: " + saved);

				if (saved < 1) {
					throw new Exception("Failed to save at " + i);
				}

			}
			return true;
		} catch (Exception ex) {
			// Any JSONException or failed insert ends the loop and returns false, but rows already
			// inserted stay since no transaction wraps the loop: with three objects where the
			// second lacks "id", the first row is saved and the result is false.
			el.LogException(ex);
		}

		return false;
	}

	/**
	 * Return a Cursor over the list of all messages in the database.
	 * 
	 * @return Cursor over all messages
	 */
	public Cursor findAll() {

		String[] fields = DEFAULT_FIELDS;

		return mDb.query(DATABASE_TABLE, fields, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the message that matches the given row id
	 * 
	 * @param rowId
	 *            row id of message to retrieve
	 * @return Cursor positioned to matching message, if found
	 * @throws SQLException
	 *             if message could not be found/retrieved
	 */
	public Cursor find(long rowId) throws SQLException {

		String[] fields = DEFAULT_FIELDS;

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_ROWID
				+ "=" + rowId, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the message that matches the given id
	 * 
	 * @param id
	 *            id of message to retrieve
	 * @return Cursor positioned to matching message, if found
	 * @throws SQLException
	 *             if message could not be found/retrieved
	 */
	public Cursor findMessageById(String id) throws SQLException {

		String[] fields = DEFAULT_FIELDS;

		// Matches the text column id from the server, unlike find(long), which matches the local
		// _id.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean checkMessageExists(String id) {

		String[] fields = DEFAULT_FIELDS;

		boolean exists = false;

		try {
			Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_ID
					+ "=?", new String[] { String.valueOf(id) }, null, null,
					null, null);

			// The cursor is closed on both branches; a query failure is logged and reported as not
			// existing.
			if (mCursor.getCount() <= 0) {
				mCursor.close();
			} else {
				exists = true;
				mCursor.close();
			}
		} catch (Exception ex) {
			el.LogException(ex);
		}

		return exists;
	}

	public void truncate() {
		mDb.execSQL(DROP_STATEMENT);
		mDb.execSQL(CREATE_STATEMENT);
	}
}
