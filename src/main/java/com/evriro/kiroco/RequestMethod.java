/*
 * The four HTTP verbs that RestClient.execute accepts.
 */
package com.evriro.kiroco;

public enum RequestMethod
{
	DELETE,
	GET,
	POST,
	PUT
}
