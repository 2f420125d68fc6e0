/*
 * Stores and looks up the link between a jewellery row id, its NFC tag id and the username of a
 * sender, one row per sender. Every method works through the inherited mDb handle, so that handle
 * must be usable before any call. Rows are added with create and read back by NFC id, by NFC id
 * plus username, or counted. truncate rebuilds the table empty from the same schema text.
 */
package com.evriro.kiroco.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class SenderJewelleryModel extends DatabaseModel {

    /**
     * Both queries return these columns in this order, so in their cursors _id is index 0 and
     * sender_username is index 3.
     */
    public static String[] DEFAULT_FIELDS = {"_id", "jewellery_db_id", "jewellery_nfc_id", "sender_username"};

    public static final String DATABASE_TABLE = "kiroco_sender_jewellery";

    public static final String KEY_JEWELLERY_DB_ID = "jewellery_db_id";
    public static final String KEY_JEWELLERY_NFC_ID = "jewellery_nfc_id";
    public static final String KEY_SENDER_USERNAME = "sender_username";

    /**
     * sender_username is unique, so a second create with the same username fails instead of adding
     * a row. jewellery_nfc_id is not unique, so one tag can map to several senders.
     */
    public static final String CREATE_STATEMENT = "create table if not exists " + DATABASE_TABLE + " (_id integer primary key autoincrement, jewellery_db_id integer, jewellery_nfc_id text, sender_username text unique);";
    public static final String DROP_STATEMENT = "DROP TABLE IF EXISTS kiroco_sender_jewellery;";

    public SenderJewelleryModel(Context context) {
        super(context);
    }
    
    /**
     * @param jewelleryDbId
     * @param jewelleryNFCId
     * @param senderUsername
     * @return rowId, -1 if the insert failed or 0 on an exception
     */
    public long create(long jewelleryDbId, String jewelleryNFCId, String senderUsername) {
    	// Starting at 0 means an exception path returns 0, which stays distinct from the insert's
    	// own failure value.
    	long res = 0;
    	try {
    		ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_JEWELLERY_DB_ID, jewelleryDbId);
            el.LogDebug("ADDING JEWELLERY IN MODEL WITH NFC ID == " + jewelleryNFCId);
            initialValues.put(KEY_JEWELLERY_NFC_ID, jewelleryNFCId);
            initialValues.put(KEY_SENDER_USERNAME, senderUsername);
            res = mDb.insert(DATABASE_TABLE, null, initialValues);
    	} catch (Exception e) {
    		el.LogException(e);
    	}
        return res;
    }
    
    
    public Cursor findAll() {
        return mDb.query(DATABASE_TABLE, DEFAULT_FIELDS,
        				 null, null, null, null, null);
    }
    
    
   
    /**
     * @param jewelleryNFCId
     * @return cursor positioned on the first row, or null if none found
     */
    public Cursor usernameFromNFCID(String jewelleryNFCId) {
        // The query is DISTINCT and binds the id as an argument. String.valueOf turns a null id
        // into the text "null", so a null id only matches rows holding that text.
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, DEFAULT_FIELDS, KEY_JEWELLERY_NFC_ID + "=?",
                    new String[] {String.valueOf(jewelleryNFCId)},
                    null, null, null, null);
        if (mCursor != null) {
            // An empty result is closed and replaced by null, so callers need only a null check. A
            // non-empty cursor stays open on its first row, and the caller must close it.
            if (!mCursor.moveToFirst()) {
                mCursor.close();
                mCursor = null;
            }
        }
        return mCursor;

    }
    
   
    
    /**
     * @param jewelleryNFCId
     * @param senderUsername
     * @return number of rows found
     */
    public long noRowsFromNFCIDandUsername(String jewelleryNFCId, String senderUsername) {
        long rowsFound = 0;
    	Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, DEFAULT_FIELDS,
                      KEY_JEWELLERY_NFC_ID + "=? AND " + KEY_SENDER_USERNAME + "=?", 
                      new String[] {String.valueOf(jewelleryNFCId), String.valueOf(senderUsername)},
                      null, null, null, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
            	// Because usernames are unique and the username is in the filter, this count is 0
            	// or 1.
            	rowsFound =  mCursor.getCount(); 
            }
        }
        return rowsFound;
    }
    
    /**
     * @return number of rows in the table
     */    
    public int count() {
    	// The count comes back as a long and is narrowed to int.
    	return (int) DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);
    }
    
    /**
     * Truncate the table to start new.
     * 
     */
    public void truncate() {
    	// Drop must run before create; create alone would keep the old rows because of "if not
    	// exists".
    	mDb.execSQL(DROP_STATEMENT);
    	mDb.execSQL(CREATE_STATEMENT);
    }
}
