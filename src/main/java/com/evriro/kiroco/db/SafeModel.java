package com.evriro.kiroco.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Safe messages tied to jewellery, storing media bytes and a thumbnail alongside the media URL.
 */
public class SafeModel extends DatabaseModel {

	public static final String DATABASE_TABLE = "kiroco_safe";
	public static final String KEY_ID = "id";
	public static final String KEY_DATE_CREATED = "date_created";
	public static final String KEY_JEWELLERY_ID = "jewellery_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_MEDIA_URL = "media_url";
	public static final String KEY_MEDIA = "media";
	public static final String KEY_MEDIA_THUMB = "media_thumb";

	public static String[] DEFAULT_FIELDS = { KEY_ROWID, KEY_ID,
			KEY_DATE_CREATED, KEY_JEWELLERY_ID, KEY_TYPE, KEY_MESSAGE,
			KEY_MEDIA_URL, KEY_MEDIA, KEY_MEDIA_THUMB };

	public static final String DROP_STATEMENT = "DROP TABLE IF EXISTS kiroco_safe;";

	/**
	 * id, date_created, jewellery_id, type, message and media_url are NOT NULL with no default, so
	 * a null in any of them makes insert return -1. Only media and media_thumb may be null.
	 */
	public static final String CREATE_STATEMENT = "create table if not exists kiroco_safe (_id integer primary key autoincrement, id text not null, date_created timestamp not null, jewellery_id text not null, type text not null, message text not null, media_url text not null, media blob null, media_thumb blob null );";

	public SafeModel(Context context) {
		super(context);
	}

	/**
	 * Returns the new _id, or -1 when the insert fails.
	 */
	public long create(String keyID, String dateCreated, String jewelleryId,
			String type, String message, String mediaUrl, byte[] media,
			byte[] mediaThumb) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, keyID);

		// date_created is NOT NULL, so a missing date is replaced here rather than passed through
		// as null: by the current time, in UTC as SQLite's CURRENT_TIMESTAMP gives it.
		if (dateCreated != null) {
			initialValues.put(KEY_DATE_CREATED, dateCreated);
		} else {
			SimpleDateFormat now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			now.setTimeZone(TimeZone.getTimeZone("UTC"));
			initialValues.put(KEY_DATE_CREATED, now.format(new Date()));
		}

		initialValues.put(KEY_JEWELLERY_ID, jewelleryId);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_MESSAGE, message);
		initialValues.put(KEY_MEDIA_URL, mediaUrl);
		initialValues.put(KEY_MEDIA, media);
		initialValues.put(KEY_MEDIA_THUMB, mediaThumb);
		long ret = mDb.insert(DATABASE_TABLE, null, initialValues);

		return ret;
	}

	private byte[] getBlob(String url) {

		byte[] bytes = null;

		try {
			if (!url.equals("")) {
				URL blobUrl = new URL(url);
				URLConnection ucon = blobUrl.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(500);
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				bytes = baf.toByteArray();
			}
		} catch (Exception e) {
		}

		return bytes;
	}

	/**
	 * Return a Cursor over the list of all safe messages in the database.
	 * 
	 * @return Cursor over all safe messages
	 */
	public Cursor findAll() {

		String[] fields = DEFAULT_FIELDS;

		return mDb.query(DATABASE_TABLE, fields, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the safe message that matches the given
	 * row id
	 * 
	 * @param rowId
	 *            row id of safe message to retrieve
	 * @return Cursor positioned to matching safe message, if found
	 * @throws SQLException
	 *             if safe message could not be found/retrieved
	 */
	public Cursor find(long rowId) throws SQLException {

		String[] fields = DEFAULT_FIELDS;

		// An unknown rowId gives an empty cursor rather than an exception.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_ROWID
				+ "=" + rowId, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the safe message that matches the given id
	 * 
	 * @param id
	 *            id of safe message to retrieve
	 * @return Cursor positioned to matching safe message, if found
	 * @throws SQLException
	 *             if safe message could not be found/retrieved
	 */
	public Cursor findByUid(String id) throws SQLException {

		String[] fields = DEFAULT_FIELDS;

		// Matches the server-side id, not _id. An unknown id leaves an empty cursor.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public void deleteSafeMessage(String id) {
		// id is bound as given, without String.valueOf, so a null id is rejected with
		// IllegalArgumentException rather than matched. Every row with that id is removed.
		mDb.delete(DATABASE_TABLE, "id = ?", new String[] { id });
	}

	/**
	 * Return a Cursor positioned at the newest safe message stored for the
	 * given jewellery
	 * 
	 * @param nfcid
	 *            NFC id of the jewellery
	 * @return Cursor over the matching safe messages, newest first
	 * @throws SQLException
	 *             if safe messages could not be retrieved
	 */
	public Cursor findByNfcId(String nfcid) throws SQLException {

		String[] fields = DEFAULT_FIELDS;

		// The NFC id is compared with jewellery_id. Ordering by _id DESC puts the most recently
		// inserted row first, because AUTOINCREMENT ids only grow, and the cursor starts on that
		// row.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields,
				KEY_JEWELLERY_ID + "=?", new String[] { String.valueOf(nfcid) },
				null, null, KEY_ROWID + " DESC", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the safe message that matches the given id
	 * 
	 * @param id
	 *            id of safe message to retrieve
	 * @return Cursor positioned to matching safe message, if found
	 * @throws SQLException
	 *             if safe message could not be found/retrieved
	 */
	public Cursor findMessageById(String id) throws SQLException {

		String[] fields = DEFAULT_FIELDS;

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Any query error is logged and reported as false. A null id is searched as the text "null".
	 */
	public boolean checkMessageExists(String id) {

		String[] fields = DEFAULT_FIELDS;

		boolean exists = false;

		try {
			Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_ID
					+ "=?", new String[] { String.valueOf(id) }, null, null,
					null, null);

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

	/**
	 * Drops and recreates the table, deleting every stored safe message and its media; new ids
	 * start again at 1.
	 */
	public void truncate() {
		mDb.execSQL(DROP_STATEMENT);
		mDb.execSQL(CREATE_STATEMENT);
	}
}
