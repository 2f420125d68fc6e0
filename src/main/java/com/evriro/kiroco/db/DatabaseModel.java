/*
 * Base for the table models: each subclass shares the protected mDb handle, which open() gets
 * through the nested SQLiteOpenHelper that runs each model's CREATE_STATEMENT. Callers must call
 * open() before any query and close() when done. find() builds a one-column equality query, and
 * the existence checks wrap it and close the cursor themselves. Static helpers read typed values
 * from cursors and from JSON, turning JSON nulls into "" or 0.
 */
package com.evriro.kiroco.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.KirocoProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseModel {

	public static final String KEY_ROWID = "_id";
	private static final String TAG = "KIROCO";
	static EsdacLogging el = new EsdacLogging(TAG);
	/**
	 * Name and version come from KirocoProperties; raising the version makes SQLiteOpenHelper call
	 * onUpgrade on the next open().
	 */
	private static final int DATABASE_VERSION = KirocoProperties.getInstance().kirocoTouchDbVersion;
	private static final String DATABASE_NAME = KirocoProperties.getInstance().kirocoTouchDb;

	protected SQLiteDatabase mDb;

	private DatabaseHelper mDbHelper;
	private Context context;

	public DatabaseModel(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new helper; getWritableDatabase creates the file or runs
	 * onCreate/onUpgrade on first use, and throws SQLException if the database cannot be opened.
	 */
	public DatabaseModel open() throws SQLException {
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public int getCount(String tablename) {
		int numRows = (int) DatabaseUtils.queryNumEntries(mDb, tablename);
		return numRows;
	}

	public boolean fieldContainsData(String table, String[] fields,
			String field, String value) {
		boolean hasData = false;

		// The cursor is read without checking whether moveToFirst found a row, so a matching row
		// must exist; only the first requested column is checked, and both null and "" count as no
		// data.
		Cursor record = find(table, fields, field, value);
		String result = getString(record, fields[0]);
		record.close();
		if (result != null && result.length() > 0) {
			hasData = true;
		}

		return hasData;
	}

	public boolean recordExist(String DatabaseTable, String[] fields,
			String field, Object value) {

		boolean exist = false;
		Cursor result = find(DatabaseTable, fields, field, value);
		if (result.getCount() > 0)
			exist = true;
		result.close();
		return exist;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		OfflineMessageModel olm;
		JewelleryModel jm;
		SenderJewelleryModel sjm;
		PendingNewSendersModel pnsm;
		SafeModel sm;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			olm = new OfflineMessageModel(context);
			jm = new JewelleryModel(context);
			sjm = new SenderJewelleryModel(context);
			pnsm = new PendingNewSendersModel(context);
			sm = new SafeModel(context);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(OfflineMessageModel.CREATE_STATEMENT);
			db.execSQL(JewelleryModel.CREATE_STATEMENT);
			db.execSQL(SenderJewelleryModel.CREATE_STATEMENT);
			db.execSQL(PendingNewSendersModel.CREATE_STATEMENT);
			db.execSQL(SafeModel.CREATE_STATEMENT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Upgrades re-run the same "if not exists" create statements, so tables that already
			// exist keep their current columns and rows, and only missing tables are added.
			db.execSQL(OfflineMessageModel.CREATE_STATEMENT);
			db.execSQL(JewelleryModel.CREATE_STATEMENT);
			db.execSQL(SenderJewelleryModel.CREATE_STATEMENT);
			db.execSQL(PendingNewSendersModel.CREATE_STATEMENT);
			db.execSQL(SafeModel.CREATE_STATEMENT);
		}

	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor find(String DatabaseTable, String[] fields, String field,
			Object value) throws SQLException {

		// The value goes through String.valueOf and is bound as a parameter, so a null value is
		// matched as the string "null"; the field name is concatenated and must name a real
		// column.
		Cursor mCursor = mDb.query(true, DatabaseTable, fields, field + "=?",
				new String[] { String.valueOf(value) }, null, null, null, null);

		if (mCursor != null) {
			// The cursor is left on the first row, or before it when nothing matched; the caller
			// owns it and must close it.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns the number of rows changed, which is 0 when the id is unknown.
	 */
	public int update(String DatabaseTable, int rowId, ContentValues values) {
		return mDb.update(DatabaseTable, values, "_id = ?", new String[] { String.valueOf(rowId) });
	}

	public static int getInt(Cursor c, String column) {
		int value = c.getInt(c.getColumnIndex(column));
		return value;
	}

	public static String getString(Cursor c, String column) {
		String value = c.getString(c.getColumnIndex(column));
		return value;
	}

	public static String getString(JSONObject object, String column)
			throws JSONException {
		// Gracefully handle NULLs from the server
		String value;
		// get() throws JSONException when the key is absent, so only an explicit JSON null becomes
		// "".
		if (object.get(column) == JSONObject.NULL) {
			value = "";
		} else {
			value = object.getString(column);
		}
		return value;
	}

	public static int getInt(JSONObject object, String column)
			throws JSONException {
		// Gracefully handle NULLs from the server
		int value = object.optInt(column, 0);
		return value;
	}

	public static double getDouble(JSONObject object, String column)
			throws JSONException {
		// Gracefully handle NULLs from the server
		double value = object.optDouble(column, 0);
		return value;
	}

	public static String getDateString(JSONObject object, String column) {
		return "";
	}

}
