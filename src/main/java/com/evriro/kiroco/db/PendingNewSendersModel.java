/*
 * Stores username and numeric sender id pairs in kiroco_pending_senders with no uniqueness
 * constraint, so the same username can be stored more than once. Rows are counted and deleted by
 * username, and truncate empties the table by drop and recreate; every call uses the mDb set by
 * DatabaseModel.open().
 */
package com.evriro.kiroco.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class PendingNewSendersModel extends DatabaseModel {

	public static final String DATABASE_TABLE = "kiroco_pending_senders";
	public static final String KEY_PENDING_SENDER_ID = "sender_id";
	public static final String KEY_PENDING_SENDER_USERNAME = "sender_username";

	public static String[] DEFAULT_FIELDS = { KEY_ROWID,
			KEY_PENDING_SENDER_USERNAME, KEY_PENDING_SENDER_ID };

	public static final String DROP_STATEMENT = "DROP TABLE IF EXISTS kiroco_pending_senders;";

	public static final String CREATE_STATEMENT = "create table if not exists kiroco_pending_senders (_id integer primary key autoincrement, sender_username text, sender_id integer );";

	public PendingNewSendersModel(Context context) {
		super(context);
	}

	public long create(String senderUsername, int userId) {
		// Starts at 0 so a thrown exception returns 0, while a rejected insert returns -1 from
		// SQLite and a successful one returns the new _id.
		long ret = 0;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_PENDING_SENDER_USERNAME, senderUsername);
			initialValues.put(KEY_PENDING_SENDER_ID, userId);

			ret = mDb.insert(DATABASE_TABLE, null, initialValues);
		} catch (Exception ex) {
			el.LogException(ex);
		}

		return ret;
	}

	public int contForUsername(String username) {
		String countQuery = "SELECT count(*) FROM " + DATABASE_TABLE
				+ " WHERE `" + KEY_PENDING_SENDER_USERNAME + "`=?";
		Cursor mcursor = mDb.rawQuery(countQuery,
				new String[] { String.valueOf(username) });
		// count(*) always yields exactly one row, so moveToFirst cannot fail; it reads 0 when the
		// username is absent and 2 after two creates with that name.
		mcursor.moveToFirst();
		int count = mcursor.getInt(0);
		mcursor.close();
		return count;
	}

	public void deleteByUsername(String username) {
		// Removes every row with that username, duplicates included.
		mDb.delete(DATABASE_TABLE, KEY_PENDING_SENDER_USERNAME + "=?",
				new String[] { String.valueOf(username) });
	}

	/**
	 * Return a Cursor over the list of all pending senders in the database.
	 * 
	 * @return Cursor over all pending senders
	 */
	public Cursor findAll() {
		String[] fields = DEFAULT_FIELDS;
		return mDb.query(DATABASE_TABLE, fields, null, null, null, null, null);
	}

	public int count() {
		int numRows = (int) DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);
		return numRows;
	}

	public void truncate() {
		mDb.execSQL(DROP_STATEMENT);
		mDb.execSQL(CREATE_STATEMENT);
	}
}
