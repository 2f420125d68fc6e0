/*
 * Stores one row per piece of jewellery, keyed by the autoincrement _id and looked up by its NFC
 * id, with an optional nickname and image blob. It uses the mDb set by DatabaseModel.open(), so
 * open() must run before any call here. Rows are inserted, patched one column at a time by _id,
 * read through cursors the caller must close, or wiped by dropping and recreating the table.
 */
package com.evriro.kiroco.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

public class JewelleryModel extends DatabaseModel {

	public static final String DATABASE_TABLE = "kiroco_jewellery";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_NFCID = "nfcid";

	public static String[] DEFAULT_FIELDS = { KEY_ROWID, KEY_NICKNAME,
			KEY_IMAGE, KEY_NFCID };

	public static final String DROP_STATEMENT = "DROP TABLE IF EXISTS kiroco_jewellery;";

	public static final String CREATE_STATEMENT = "create table if not exists kiroco_jewellery (_id integer primary key autoincrement, nickname text, image blob null, nfcid text);";

	public JewelleryModel(Context context) {
		super(context);
	}

	public long create(String nickname, byte[] image, String nfcid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NICKNAME, nickname);
		initialValues.put(KEY_IMAGE, image);
		initialValues.put(KEY_NFCID, nfcid);

		// Returns the new _id, or -1 when SQLite rejects the insert.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public long createWithoutNickname(byte[] image, String nfcid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_IMAGE, image);
		initialValues.put(KEY_NFCID, nfcid);

		// Leaves nickname null; addJewelleryNickname can fill it in later on the same _id.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public void updateJewelleryImage(long id, byte[] image) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_IMAGE, image);
		// The id is concatenated into the where clause; ret is the number of rows changed, 0 when
		// no row has that id.
		long ret = mDb.update(DATABASE_TABLE, updateValues, "_id =" + id, null);
		el.LogDebug("RETURN VAL FROM DB UPDATE OF IMAGE == " + ret);
	}

	public void addJewelleryNickname(long id, String nickname) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_NICKNAME, nickname);
		long ret = mDb.update(DATABASE_TABLE, updateValues, "_id =" + id, null);
		el.LogDebug("RETURN VAL FROM DB UPDATE OF NICKNAME == " + ret);
	}

	/**
	 * Return a Cursor over the list of all jewellery in the database.
	 * 
	 * @return Cursor over all jewellery
	 */
	public Cursor findAll() {
		String[] fields = DEFAULT_FIELDS;

		return mDb.query(DATABASE_TABLE, fields, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the jewellery that matches the given id
	 * 
	 * @param rowId
	 *            id of jewellery to retrieve
	 * @return Cursor positioned to matching jewellery item, if found
	 * @throws SQLException
	 *             if jewellery could not be found/retrieved
	 */
	public Cursor find(long rowId) throws SQLException {

		String[] fields = DEFAULT_FIELDS;

		// With a row id that matches nothing, the cursor is empty rather than null, and
		// moveToFirst leaves it before the first row.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_ROWID
				+ "=" + rowId, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean checkNfcId(String nfcid) {

		String[] fields = DEFAULT_FIELDS;

		boolean exists = false;

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, fields, KEY_NFCID
				+ "=?", new String[] { String.valueOf(nfcid) }, null, null,
				null, null);

		// Only the count matters, so the cursor is closed here and never reaches the caller.
		if (mCursor.getCount() != 0) {
			exists = true;
		}
		mCursor.close();

		return exists;
	}

	public int count() {
		int numRows = (int) DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);
		return numRows;
	}

	public void truncate() {
		// The drop must come first because the create statement does nothing while the table
		// exists; together they leave an empty table.
		mDb.execSQL(DROP_STATEMENT);
		mDb.execSQL(CREATE_STATEMENT);
	}
}
