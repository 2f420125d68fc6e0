/*
 * Holds one timeline message as read from or written to TimelineDBHandler: its id, sender, date
 * text, message text and thumbnail bytes.
 */
package com.evriro.kiroco;

public class TimelineEntry
{
	//private variables
    String _msgId;
    String _from;
    String _date;
    String _message;
    /**
     * The array is kept and returned by reference, so changes made through getThumb or the
     * caller's array show up in this entry.
     */
    byte[] _thumb;
     
    // Empty constructor
    public TimelineEntry(){  }
    // constructor
    public TimelineEntry(String msgId, String from, String date, String message, byte[] thumb){
        this._msgId = msgId;
        this._from = from;
        this._date = date;
        this._message = message;
        this._thumb = thumb;
    }
    
    // getting ID
	public String getMsgId(){
        return this._msgId;
    }
    
    // getting sender
    public String getFrom(){
        return this._from;
    }
      
    // getting date
    public String getDate(){
        return this._date;
    }
    
    public String getMessage()
    {
    	return this._message;
    }
    
    /**
     * Can be null when the entry was built with the empty constructor and no thumbnail was set.
     */
    public byte[] getThumb()
    {
    	return this._thumb;
    }
    
    // setting id
    public void setMsgId(String msgId){
        this._msgId = msgId;
    }
      
    // setting sender
    public void setFrom(String from){
        this._from = from;
    }
      
    // setting date
    public void setDate(String date){
        this._date = date;
    }
    
    public void setMessage(String message)
    {
    	this._message = message;
    }
    
    public void setThumb(byte[] thumb)
    {
    	this._thumb = thumb;
    }
}
