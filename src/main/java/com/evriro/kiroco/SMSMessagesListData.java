/*
 * One SMS message with its sender and its text.
 */
package com.evriro.kiroco;

public class SMSMessagesListData {

	public String from;
	public String message;
	
	public SMSMessagesListData(String from, String message) {
		this.from = from;
		this.message = message;			
	}
}
