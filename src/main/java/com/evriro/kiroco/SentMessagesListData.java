/*
 * Holds the id, read flag, optional image URL and text of one sent message; toString returns the
 * text, so list views that call toString show the message.
 */
package com.evriro.kiroco;

public class SentMessagesListData {

	public String id;
	public boolean read;
	public boolean containsImage;
	public String imageUrl;
	public String message;
	
	public SentMessagesListData(String id, boolean read, boolean containsImage, String imageUrl, String message)
	{
		this.id = id;
		this.read = read;
		this.containsImage = containsImage;
		this.imageUrl = imageUrl;
		this.message = message;
	}
	
	@Override
	public String toString()
	{
		return this.message;
	}
}
