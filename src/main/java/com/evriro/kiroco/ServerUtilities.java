/*
 * Registers and unregisters this device with the server by sending POST parameters through a
 * RestClient, and on success records the new state with GCMRegistrar.setRegisteredOnServer.
 * Registration retries failed posts with a randomized, doubling delay and reports each attempt and
 * the final outcome through CommonUtilities.displayServerMessage, while unregistration makes one
 * attempt. Both go through post, which turns a non-200 response into an IOException so callers
 * handle every failure in the same catch. Because register sleeps between attempts, it blocks its
 * calling thread for up to several tens of seconds.
 */
package com.evriro.kiroco;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities 
{
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random(); 
	private static final String TAG = "KIROCO";
	static EsdacLogging el = new EsdacLogging(TAG);
	  
	/**
	 * Register this account/device pair within the server.
	 *
	 */
	static void register(final Context context, String mob_no, final String regId, String password) 
	{
	   el.LogDebug("registering device (regId = " + regId + ")");
	   String serverUrl = CommonUtilities.SERVER_URL;
	   Map<String, String> params = new HashMap<String, String>();
	   params.put("regid", regId);
	   params.put("mob_no", mob_no);
	   params.put("password", password);
	   // The first wait is 2000 ms plus 0 to 999 ms of jitter and doubles after each failure;
	   // starting at 2500, the four waits between five attempts are 2500, 5000, 10000 and 20000
	   // ms.
	   long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
	   for (int i = 1; i <= MAX_ATTEMPTS; i++) 
	   {
		   el.LogDebug("Attempt #" + i + " to register");
		   try 
		   {
			   CommonUtilities.displayServerMessage(context, context.getString(
					   R.string.server_registering, i, MAX_ATTEMPTS));
			   post(serverUrl, params, context);
			   GCMRegistrar.setRegisteredOnServer(context, true);
			   String message = context.getString(R.string.server_registered);
			   CommonUtilities.displayServerMessage(context, message);
			   return;
		   } 
		   catch (IOException e) 
		   {
			   // Retry on any error until the attempts run out.
			   el.LogException(e);
			   // After the final failure there is no wait; the loop ends and the error message
			   // naming MAX_ATTEMPTS is shown.
			   if (i == MAX_ATTEMPTS) 
			   {
				 break;
			   }
			   try 
			   {
				   el.LogDebug("Sleeping for " + backoff + " ms before retry");
				   Thread.sleep(backoff);
			   } 
			   catch (InterruptedException e1) 
			   {
				   // Interrupted while waiting - exit.
				   el.LogDebug("Thread interrupted: abort remaining retries!");
				   // Restores the interrupt flag so the caller can still see it, and returns
				   // without showing the error message.
				   Thread.currentThread().interrupt();
				   return;
			   }
			   // increase backoff exponentially
			   backoff *= 2;
		   }
	   }
	   String message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
	   CommonUtilities.displayServerMessage(context, message);
	}
	
	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregister(final Context context, final String regId) 
	{
		el.LogDebug("unregistering device (regId = " + regId + ")");
		String serverUrl = CommonUtilities.SERVER_URL + "/unregister";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		try 
		{
			post(serverUrl, params, context);
			GCMRegistrar.setRegisteredOnServer(context, false);
			String message = context.getString(R.string.server_unregistered);
			CommonUtilities.displayServerMessage(context, message);
	   } 
	   catch (IOException e) 
	   {
		   String message = context.getString(R.string.server_unregister_error, e.getMessage());
		   CommonUtilities.displayServerMessage(context, message);
	   }
	}
	   
	  /**
	   * Issue a POST request to the server.
	   */
	  private static void post(String endpoint, Map<String, String> params, Context context) throws IOException 
	  {      
		  // The request goes to endpoint plus "/format/json/", for example SERVER_URL +
		  // "/unregister/format/json/", while url1 is parsed from the bare endpoint only to check
		  // its form and for the log line.
		  String url = endpoint + "/format/json/";
		  RestClient regClient = new RestClient(url);
		  regClient.setContext(context);
		  
		  URL url1;
		  try 
		  {
			  url1 = new URL(endpoint);
		  }
		  catch (MalformedURLException e)
		  {
			  // This is unchecked, so register's IOException handler does not retry it and it
			  // reaches the caller.
			  throw new IllegalArgumentException("invalid url: " + endpoint);
		  }
		  StringBuilder bodyBuilder = new StringBuilder();
		  Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		  // adds the parameters to the request
		  while (iterator.hasNext()) 
		  {
			  Map.Entry<String, String> param = iterator.next();
			  regClient.addParam(param.getKey(), param.getValue());
		  }
		  String body = bodyBuilder.toString();
		  el.LogDebug("Posting '" + body + "' to " + url1);
		  HttpURLConnection conn = null;
		  try 
		  {
			   // post the request
			   regClient.execute(RequestMethod.POST);
			   // handle the response
			   if (regClient.getResponseCode() != 200)
			   {
				   el.LogDebug("Response Code == " + regClient.getResponseCode() + ", Response == " + regClient.getResponse());
				   // A non-200 code becomes an IOException, which register retries and unregister
				   // reports with its message.
				   throw new IOException("Post failed with error code " + regClient.getResponseCode());
			   }
			   else
			   {
				   el.LogDebug("Response == " + regClient.getResponse());
			   }
		  }
		  catch (Exception e)
		  {
			  // Failures from the request, and a non-200 response code, are logged and passed on
			  // to the caller.
			  el.LogException(e);
			  // Rethrown unchanged after logging so callers see the original exception.
			  throw e;
		  }
		  finally 
		  {
			  if (conn != null) 
			  {
				  conn.disconnect();
			  }
		  }
	  }   
	  
}
