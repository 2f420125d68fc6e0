/*
 * Stores timeline messages in one SQLite table, whose name and schema version come from
 * KirocoProperties, keyed by message id with sender, date, text and a thumbnail blob. Most methods
 * first call checkOpen to close the handle left in ourDb by the previous call, then open a
 * readable or writable database and keep it in ourDb, so one handle is shared across calls. Rows
 * become TimelineEntry objects by column position 0 to 4, which must match the column order in
 * onCreate. A version change drops and recreates the table, discarding every stored message.
 */
package com.evriro.kiroco;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TimelineDBHandler extends SQLiteOpenHelper 
{
	/** Database handle **/
	SQLiteDatabase ourDb;
	Context myContext;
	EsdacLogging el;
	
	/** Log tag **/
	private static final String TAG = "KIROCO";
	
	// Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_FROM = "msg_from";
    private static final String KEY_DATE = "date";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_THUMB = "thumb";
    
	public TimelineDBHandler(Context context) {
        // The file is named "kirocoTimeline"; raising kirocoTouchDbVersion makes SQLiteOpenHelper
        // call onUpgrade on the next open.
        super(context, "kirocoTimeline", null, KirocoProperties.getInstance().kirocoTouchDbVersion);
        myContext = context;
        el = new EsdacLogging(TAG);
    }
    
	@Override
    public void onCreate(SQLiteDatabase db) 
    {
		el.LogDebug("Creating timeline table++++++++========++++++++========++++++++========++++++++========++++++++========++++++++======== : " + KirocoProperties.getInstance().timelineDbTableName);
        // The id is the primary key, so inserting a duplicate id fails, and date is NOT NULL, so
        // an entry without a date is rejected; SQLiteDatabase.insert reports both by returning -1
        // rather than throwing.
        String CREATE_TIMELINE_TABLE = "CREATE TABLE " + KirocoProperties.getInstance().timelineDbTableName + "("
                + KEY_ID + " TEXT PRIMARY KEY,"
                + KEY_FROM + " TEXT,"
                + KEY_DATE + " TIMESTAMP NOT NULL, "
                + KEY_MESSAGE + " TEXT, "
                + KEY_THUMB + " BLOB" + ")";
        db.execSQL(CREATE_TIMELINE_TABLE);
    }
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + KirocoProperties.getInstance().timelineDbTableName);
         
        // Create tables again
        onCreate(db);
    }
	
	public void addTimelineEntry(TimelineEntry te) 
	{
        checkOpen();
		ourDb = this.getWritableDatabase();
		
        ContentValues values = new ContentValues();
        values.put(KEY_ID, te.getMsgId());
        values.put(KEY_FROM, te.getFrom());
        values.put(KEY_DATE, te.getDate());
        values.put(KEY_MESSAGE, te.getMessage());
        values.put(KEY_THUMB, te.getThumb());
        
        // Inserting Row
        ourDb.insert(KirocoProperties.getInstance().timelineDbTableName, null, values);
        // ourDb still points at the closed handle, which checkOpen tolerates because it checks
        // isOpen.
        ourDb.close(); // Closing database connection
    }
	
	// Getting single timeline entry
    public TimelineEntry getTimelineEntry(String id) 
    {
        checkOpen();
    	ourDb = this.getReadableDatabase();
         
        el.LogDebug("MSG ID IN DB STUFF == " + id);
        // Passing null for columns returns all of them in table order, so indexes 0 to 4 line up
        // with id, msg_from, date, message and thumb.
        Cursor cursor = ourDb.query(KirocoProperties.getInstance().timelineDbTableName, null, KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
        
        TimelineEntry timelineMessage = null;
        if (cursor != null)
        {    
        	// Precondition: a row with this id exists, as checkMessageExists can confirm; with no
        	// match moveToFirst returns false and the reads below throw.
        	cursor.moveToFirst();
            timelineMessage = new TimelineEntry(cursor.getString(0), cursor.getString(1),
            		cursor.getString(2), cursor.getString(3), cursor.getBlob(4));
        }
        return timelineMessage;
    }
    
    public String getLatestMessageId()
    {
    	checkOpen();
    	ourDb = this.getReadableDatabase();
    	// Picks the id of the row whose date sorts highest; requires a non-empty table, since on
    	// an empty one the read on the return line throws.
    	String selectQuery = "SELECT " + KEY_ID + " FROM " + KirocoProperties.getInstance().timelineDbTableName + " ORDER BY " + KEY_DATE + " DESC LIMIT 1 " ;
    	Cursor cursor = ourDb.rawQuery(selectQuery, null);
    	if (cursor != null)
    	{
    		cursor.moveToFirst();
    	}
    	return new String(cursor.getString(0));
    }
    
    public boolean checkMessageExists(String msgId)
    {
    	checkOpen();
    	ourDb = this.getReadableDatabase();
    	// String.valueOf turns a null id into the text "null", which then matches only a row whose
    	// id is literally that.
    	Cursor cursor = ourDb.query(KirocoProperties.getInstance().timelineDbTableName, null, KEY_ID + "=?", new String[] { String.valueOf(msgId) }, null, null, null, null);
    	// True when at least one row has this id; the primary key keeps the count at 0 or 1.
    	if (cursor != null && cursor.getCount() != 0)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    // Getting all timeline entries
    public List<TimelineEntry> getAllTimelineEntries() 
    {
    	checkOpen();
    	
        List<TimelineEntry> allTimelineEntries = new ArrayList<TimelineEntry>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + KirocoProperties.getInstance().timelineDbTableName;
    
        ourDb = this.getWritableDatabase();
        Cursor cursor = ourDb.rawQuery(selectQuery, null);
     
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) 
        {
            do 
            {
            	TimelineEntry timelineMessage = new TimelineEntry();
            	timelineMessage.setMsgId(cursor.getString(0));
            	timelineMessage.setFrom(cursor.getString(1));
            	timelineMessage.setDate(cursor.getString(2));
            	timelineMessage.setMessage(cursor.getString(3));
            	timelineMessage.setThumb(cursor.getBlob(4));
            	// Adding entry to list
                allTimelineEntries.add(timelineMessage);
            } 
            while (cursor.moveToNext());
        }
     
        // return entry list
        return allTimelineEntries;
    }
    
    // Getting the timeline entries sent by the given users
    public List<TimelineEntry> getTimelineEntriesForUsers(Cursor users) 
    {
        List<TimelineEntry> timelineEntries = new ArrayList<TimelineEntry>();
        if (users != null)
        {	
        	if (users.moveToFirst())
        	{
        		do
        		{
        			String username = users.getString(users.getColumnIndex("sender_username"));
        			el.LogDebug("USERNAME IN TIMELINE DB HANDLER == " + username);
        			// LOWER on both sides makes the match ignore case, so "Alice" finds rows
        			// stored as "alice"; the name is bound as a parameter rather than pasted into
        			// the SQL.
        			String selectQuery = "SELECT  * FROM " + KirocoProperties.getInstance().timelineDbTableName + " WHERE LOWER(`" + KEY_FROM + "`) = LOWER(?)";
        			el.LogDebug("SELECT QUERY == " + selectQuery);
    	    
    		        ourDb = this.getWritableDatabase();
    		        Cursor messagesCursor = ourDb.rawQuery(selectQuery, new String[] { String.valueOf(username) });
    		     
    		        // looping through all rows and adding to list
    		        if (messagesCursor != null)
    		        {
    		        	if (messagesCursor.moveToFirst()) 
    			        {
    			        	do 
    			            {
    			            	TimelineEntry timelineMessage = new TimelineEntry();
    			            	timelineMessage.setMsgId(messagesCursor.getString(0));
    			            	timelineMessage.setFrom(messagesCursor.getString(1));
    			            	timelineMessage.setDate(messagesCursor.getString(2));
    			            	timelineMessage.setMessage(messagesCursor.getString(3));
    			            	timelineMessage.setThumb(messagesCursor.getBlob(4));
    			            	timelineEntries.add(timelineMessage);
    			            } 
    			            while (messagesCursor.moveToNext());
    		            }
    		        	messagesCursor.close();
    		        }
        		}
        		while (users.moveToNext());
        		users.close();
        	}	
    	}
        // return entry list
        return timelineEntries;
    }
	
	public int getTimelineEntriesCount() 
	{
        checkOpen();
		// Counts by fetching every row and reading the cursor's row count.
		String countQuery = "SELECT  * FROM " + KirocoProperties.getInstance().timelineDbTableName;
        ourDb = this.getReadableDatabase();
        Cursor cursor = ourDb.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
         
        // return count
        return count;
    }
	
	public int updateTimelineEntry(TimelineEntry te) 
	{
		checkOpen();
		ourDb = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_FROM, te.getFrom());
        values.put(KEY_DATE, te.getDate());
        values.put(KEY_MESSAGE, te.getMessage());
        values.put(KEY_THUMB, te.getThumb());
        
        // updating row
        return ourDb.update(KirocoProperties.getInstance().timelineDbTableName, values, KEY_ID + " = ?",
                new String[] { String.valueOf(te.getMsgId()) });
    }
	
	public void deleteTimelineEntry(TimelineEntry te) 
	{
		checkOpen();
		ourDb = this.getWritableDatabase();
        
		// An id that is not in the table deletes nothing and raises no error.
		ourDb.delete(KirocoProperties.getInstance().timelineDbTableName, KEY_ID + " = ?",
                new String[] { String.valueOf(te.getMsgId()) });
        ourDb.close();
    }
	
	public void deleteTimelineEntryById(String msgId) 
	{
		checkOpen();
		ourDb = this.getWritableDatabase();
        
		ourDb.delete(KirocoProperties.getInstance().timelineDbTableName, KEY_ID + " = ?",
                new String[] { String.valueOf(msgId) });
        ourDb.close();
    }
	
	public void deleteAllTimelineEntries()
	{
		// No checkOpen here, and the handle is left open after removing every row.
		ourDb = this.getWritableDatabase();
		ourDb.delete(KirocoProperties.getInstance().timelineDbTableName, null, null);
	}
	
	private void checkOpen()
	{
		// ourDb is null until the first method opens the database.
		if (ourDb != null)
		{	
			if(ourDb.isOpen())
			{	
				ourDb.close();
			}
		}
	}
}
