package com.evriro.kiroco;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.evriro.kiroco.db.OfflineMessageModel;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to communicate with the server.
 */
public final class CommonUtilities {

    /**
     * Base URL of the registration server.
     */
    static final String SERVER_URL = KirocoProperties.getInstance().registerUrl;

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "KIROCO";
    
    static EsdacLogging el = new EsdacLogging("KIROCO");

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.evriro.kiroco.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";
    
    
    private static void saveMessageOnlyLocal(Context context, String message, String id, String from, String dateCreated){
        String MESSAGE_FILENAME = "latest_message";
        String MEDIA_TYPE_FILENAME = "latest_message_media_type";       
        
        el.LogDebug("Storing message only!");
        
    	//Save the file and message to file persistent storage reference.
        String storagePath = Environment.getDataDirectory() + "/kiroco/";
        
        //Written just to give access to the storage path.
        el.LogDebug("Storage path == " + storagePath);
        
        try
        {
        	//Write latest message to text file.
	        FileOutputStream fos = context.openFileOutput(MESSAGE_FILENAME, Context.MODE_PRIVATE);
	        fos.write(message.getBytes());
	        fos.flush();
	        fos.close();
	        el.LogDebug("Successfully wrote message to filesystem.");
	        
	        //Contains only a text message.
        	FileOutputStream mediaTypeFos = context.openFileOutput(MEDIA_TYPE_FILENAME, Context.MODE_PRIVATE);
        	mediaTypeFos.write(new String("None").getBytes());
        	mediaTypeFos.flush();
        	mediaTypeFos.close();
        	el.LogDebug("Successfully wrote message type to filesystem.");

        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }
    
    //Saved the provided image and message locally. Message can be changed if an older message it required from the remote server.
    private static void saveImageAndMessageLocal(Context context, Bitmap outputImage, String message, String id, String from,String dateCreated, String imageUrl, byte[] imageFile){
        //Whole image.
    	String IMAGE_FILENAME = "latest_pic.jpg";
    	String MESSAGE_FILENAME = "latest_message";
        String MEDIA_TYPE_FILENAME = "latest_message_media_type";
        
    	//Save the file and message to file persistent storage reference.
        String storagePath = Environment.getDataDirectory() + "/kiroco/";
        //Written just to give access to the storage path.
        el.LogDebug("Storage path == " + storagePath);
        
        try
        {       
        	//Saves the file to the applications folder in /data directory.
	        FileOutputStream out = context.openFileOutput(IMAGE_FILENAME, Context.MODE_PRIVATE);
	        //Maximum JPEG quality.
	        outputImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.flush();
	        out.close();
	        el.LogDebug("Successfully wrote image file to filesystem.");
	        
	        //Write latest message to text file.
	        FileOutputStream fos = context.openFileOutput(MESSAGE_FILENAME, Context.MODE_PRIVATE);
	        fos.write(message.getBytes());
	        fos.flush();
	        fos.close();
	        el.LogDebug("Successfully wrote message to filesystem.");
	       
	        String MEDIA_TYPE="Image";
	      //Records the media type of the message.
        	FileOutputStream mediaTypeFos = context.openFileOutput(MEDIA_TYPE_FILENAME, Context.MODE_PRIVATE);
        	mediaTypeFos.write(new String(MEDIA_TYPE).getBytes());
        	mediaTypeFos.flush();
        	mediaTypeFos.close();
        	el.LogDebug("Successfully wrote message type to filesystem.");

        }catch(Exception ex){
        	ex.printStackTrace();
        }

    }
    
    private static void saveVideoAndMessageLocal(Context context, byte[] outputVideo, String message,String filetype,String id, String from,String dateCreated, String videoUrl){
        //Whole video.
    	String VIDEO_FILENAME = "latest_vid";
    	String MESSAGE_FILENAME = "latest_message";
        String MEDIA_TYPE_FILENAME = "latest_message_media_type";   
        
    	//Save the file and message to file persistent storage reference.
        String storagePath = Environment.getDataDirectory() + "/kiroco/";
        //Written just to give access to the storage path.
        el.LogDebug("Storage path for video == " + storagePath);
        
        try
        {       
        	//Saves the file to the applications folder in /data directory.
	        FileOutputStream out = context.openFileOutput(VIDEO_FILENAME, Context.MODE_PRIVATE);
	        out.write(outputVideo);
	        out.flush();
	        out.close();
	        el.LogDebug("Successfully wrote video file to filesystem.");
	        
	        //Write latest message to text file.
	        FileOutputStream fos = context.openFileOutput(MESSAGE_FILENAME, Context.MODE_PRIVATE);
	        fos.write(message.getBytes());
	        fos.flush();
	        fos.close();
	        el.LogDebug("Successfully wrote message to filesystem.");
	        
	        String MEDIA_TYPE="Video";
	      //Records the media type of the message.
        	FileOutputStream mediaTypeFos = context.openFileOutput(MEDIA_TYPE_FILENAME, Context.MODE_PRIVATE);
        	mediaTypeFos.write(new String(MEDIA_TYPE).getBytes());
        	mediaTypeFos.flush();
        	mediaTypeFos.close();
        	el.LogDebug("Successfully wrote message type to filesystem.");

        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }
    
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
    
    /**
     * Notifies UI to display a message the contents of this messages will then be used to display to the user the new message.
     * <p>
     * This method is defined in the common helper because it's used both by
     * the UI and the background service.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
     static void displayServiceMessage(Context context, String message, boolean displayPush) {
    	//Only Display Notification If set To True
    	el.LogDebug("Launching the display service message-----------------------------------------");
    	NotificationManager mNotificationManager;
    	mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	//URl Address For The Mobile App Api Client
    	String messagesBaseUrl = new String(KirocoProperties.getInstance().apiUrl + "messages/");
    	//Gets phone number from shared prefs.
    	SharedPreferences prefs = context.getSharedPreferences("com.evriro.kiroco", Context.MODE_PRIVATE);
		String phone_number = prefs.getString("phone_number", "");

    	if(message.equals("true")){
    		//Builds the endpoint for the rest client
    		RestClient latestMessageClient = new RestClient(messagesBaseUrl + "/latest_message_by_mob_no/format/json/");
    		//Unread message set
    		RestClient unreadMessageClient = new RestClient(messagesBaseUrl + "/all_unread_by_mob_no/format/json/");
    		
    		try {
				latestMessageClient.addParam("mob_no", phone_number);
				latestMessageClient.execute(RequestMethod.GET);

				unreadMessageClient.addParam("mob_no", phone_number);
				unreadMessageClient.execute(RequestMethod.GET);

		    	el.LogDebug(messagesBaseUrl);
				
				if(latestMessageClient.getResponseCode() == 200){
					
					//Takes the response from the message api and converts the response to a json object
					JSONObject messageData = new JSONObject(latestMessageClient.getResponse());
					el.LogDebug("New message says:" + messageData.toString());
					
					try{
						//-------------------------------------------------------------Updates Offline Message Model Based On Unread Messages------------------------------------------//
						el.LogDebug("unreadMessageClient response == " + unreadMessageClient.getResponse());
						JSONArray unreadMessages = new JSONArray(unreadMessageClient.getResponse());
						el.LogDebug("Unread messages:" + unreadMessages.toString());
						//Insert into the db all new messages.
						OfflineMessageModel database = new OfflineMessageModel(context);
						database.open();

						//Initialises an empty array
						JSONArray dbInsert = new JSONArray();
						//Loops through the previously created json array
						for(int i = 0;i < unreadMessages.length();i++){
							//Stores the next entry in the unreadmessages array in a json object
							JSONObject messageObject = unreadMessages.getJSONObject(i);
							//Retrieves the id field from the json object
							String id = messageObject.getString("id");
							//Checks if the message exists in the offline database
							if(database.checkMessageExists(id)){
								el.LogDebug("Message found: " + id);
								//If the message already exists it goes onto the next one
							}else{
								el.LogDebug("Message not found: " + id);
								//If the message has not been found it will be added to the new array
								dbInsert.put(messageObject);
							}
						}
						//Creates the new items from the new data array.
						database.createFromJsonArray(dbInsert);
						
						ArrayList itemArray = new ArrayList();
						ArrayList resultArray = new ArrayList();
						//Get rows in the database and send them to debug.
						Cursor c = database.findAll();
						//Loops through the cursor cutting out the corresponding item from the row and putting it into an array list
						while(c.moveToNext()){
							itemArray = new ArrayList();
							itemArray.add(c.getString(1));
							itemArray.add(c.getString(2));
							itemArray.add(c.getString(3));
							itemArray.add(c.getString(4));
							itemArray.add(c.getInt(5));
							itemArray.add(c.getInt(6));
							itemArray.add(c.getString(7));
							itemArray.add(c.getString(8));
							itemArray.add(c.getBlob(9));
							itemArray.add(c.getBlob(10));
							//adds that new arraylist to the results array.
							resultArray.add(itemArray);
						}
						c.close();
						//Close the database
						database.close();
						el.LogDebug("Database contents" + resultArray.toString());
						//--------------------------------------------------------------------------------------------------------------------------------------------------------------------//
						
					}catch(JSONException jsonEx){
						el.LogException(jsonEx);
					}
					
					el.LogDebug("Message received" + messageData.toString());
					
					int contains_video = messageData.getInt("contains_video");
					int contains_image = messageData.getInt("contains_image");
					
					if(contains_video == 1){
						//Contains Video
						el.LogDebug("Newest Message Contains A Video And Message == " + messageData.getString("message"));
						//Message contains a video so get the url Extract all the other needed fields.
						String video_url = messageData.getString("video_url");
						String new_message = messageData.getString("message");
						String id = messageData.getString("id");
						String from = messageData.getString("from");
						String dateCreated = messageData.getString("date_created");
						
						try {
							//Download the video into a byte array.
							InputStream in = new URL(video_url).openStream();
							byte[] videoFile = readBytes(in);
							in.close();
							String ext = video_url.substring(video_url.lastIndexOf(".")+1,video_url.length());
							
							//Debuging.
							el.LogDebug("Video file extension == " + ext);
							
							saveVideoAndMessageLocal(context,videoFile,new_message,ext,id,from,dateCreated,video_url);
						}catch(Exception ioEx){
							el.LogException(ioEx);
							ioEx.printStackTrace();
						}
						
						//End of message handling if the message has a video inside it.
					}else if(contains_image == 1){
						el.LogDebug("Newest Message Contains An Image");
						//Message contains an image so get the url Extract all the other needed fields.
						String image_url = messageData.getString("image_url");
						
						String new_message = messageData.getString("message");
						String id = messageData.getString("id");
						String from = messageData.getString("from");
						String dateCreated = messageData.getString("date_created");
						
						try {
							InputStream in = new URL(image_url).openStream();
							Bitmap latestImage = BitmapFactory.decodeStream(in);
							//Byte array of remote image.
							byte[] imageFile = readBytes(in);
							in.close();
							saveImageAndMessageLocal(context,latestImage,new_message,id,from,dateCreated,image_url,imageFile);
							
						}catch(Exception noImage){
							el.LogException(noImage);
							noImage.printStackTrace();
						}
						
					}else{
						el.LogDebug("Message only contains text---------------------------------------");
						//Message does not contain video or an image.
						String new_message = messageData.getString("message");
						String id = messageData.getString("id");
						String from = messageData.getString("from");
						String dateCreated = messageData.getString("date_created");
						//Save the message in the application files directory.
						saveMessageOnlyLocal(context,new_message,id,from,dateCreated);
					}
					
															
					messageData.getInt("read");
				}	
			}catch (Exception ex) {
				ex.printStackTrace();
			}
    		
    		Intent displayIntent = new Intent(context, NewMessageActivity.class);
    		PendingIntent intent = PendingIntent.getActivity(context, 0, displayIntent, 0);
        	//This creates the new notification with all information this information will cause the user to open the app to see the new message presented.
        	if(displayPush == true){
        		Notification notifyDetails = new Notification.Builder(context)
			    .setContentTitle("Your Jewellery Received A New Message")
			    .setContentText("Click To View Message")
			    .setWhen(System.currentTimeMillis())
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setAutoCancel(true)
			    .setContentIntent(intent)
			    .setSound(Uri.parse("android.resource://com.evriro.kiroco/" + R.raw.kiroco_notification_sound))
			    .getNotification();
			    
			    //Launches the notification
			    mNotificationManager.notify(35178,notifyDetails);
        	}
    	}
    }
  
    static void displayServerMessage(Context context, String message) {
    	el.LogDebug("Server Message Called");
    }
}
