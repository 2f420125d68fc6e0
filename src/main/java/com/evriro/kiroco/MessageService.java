/*
 * Background service that polls a REST endpoint for new messages tied to the stored phone number,
 * downloads the newest message with any video or image, and stores it in app-private files.
 * onCreate starts a worker thread that loops: it checks the network, queries the server, saves the
 * message through one of three save methods, marks the message read, and either posts a
 * notification or, when started with the runOnce extra, stops the service after that pass.
 * onStartCommand sets the poll delay and the runOnce flag, which the thread reads. onDestroy ends
 * the loop through runThread and an interrupt. All three save paths overwrite the same message and
 * media-type files.
 */
package com.evriro.kiroco;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MessageService extends Service
{
    private static final String TAG = "KIROCO";

    private NotificationManager mNotificationManager;

    private Thread checkMessagesThread = null;

    /**
     * Milliseconds the worker sleeps between passes; onStartCommand replaces it with 300000 (five
     * minutes) or 10000 (ten seconds) depending on buildForChina.
     */
    private int sleep_delay = 10000;

    /**
     * Set from the start intent's runOnce extra; when true the worker posts no notification and
     * stops the service after its first pass that found a network.
     */
    boolean runOnce;

    /**
     * Kept so the worker thread can call stopSelf on the service.
     */
    private Service self;

    EsdacLogging el = new EsdacLogging(TAG);

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A non-null active network is enough; its connected state is not checked.
        return activeNetworkInfo != null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The worker is already running when these fields are set here, so the new values take
        // effect on whichever pass reads them next.
        if (!KirocoProperties.getInstance().buildForChina) {
            sleep_delay = 300000;
        } else {
            sleep_delay = 10000;
        }

        self = this;

        // A sticky restart delivers a null intent
        Bundle bun = intent != null ? intent.getExtras() : null;
        if (bun != null) {
            try {
                // getBoolean returns false when the extra is absent; with a null intent or no
                // extras, runOnce keeps its previous value.
                runOnce = bun.getBoolean("runOnce");
                el.LogDebug("-----------------------------------------Starting service and runOnce == " + runOnce);
            } catch (Exception e) {
                el.LogException(e);
            }
        }

        // Keeps the polling service restartable after the system kills it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Binding is not supported; the service is only started.
        return null;
    }


    // -------------------------------------------------------------------------------------
    // Private Methods
    // -------------------------------------------------------------------------------------
    private void saveMessageOnlyLocal(String message) throws IOException {
        // Stores a text-only message: the text goes to latest_message and the media type file gets
        // None. Any earlier latest_pic.jpg or latest_vid file is left untouched.
        String MESSAGE_FILENAME = "latest_message";
        String MEDIA_TYPE_FILENAME = "latest_message_media_type";

        el.LogDebug("Storing message only!");
        el.LogDebug("Storage path == " + Environment.getDataDirectory() + "/kiroco/");

        FileOutputStream fos = null;
        FileOutputStream mediaTypeFos = null;

        try {
            // MODE_PRIVATE replaces an existing file of this name, so only the latest message
            // survives.
            fos = openFileOutput(MESSAGE_FILENAME, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(message.getBytes());
            fos.flush();
            fos.close();
            el.LogDebug("Successfully wrote message to filesystem.");

            // Write out the media type of the message
            mediaTypeFos = openFileOutput(MEDIA_TYPE_FILENAME, Context.MODE_PRIVATE);
            // Written last. If an earlier write throws, the remaining files keep their old
            // contents and the exception is printed and passed on.
            mediaTypeFos.write(new String("None").getBytes());
            mediaTypeFos.flush();
            mediaTypeFos.close();
            el.LogDebug("Successfully wrote message type to filesystem.");

        } catch (Exception e) {
            // Logs the trace and rethrows, so the worker's catch decides what happens next.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves an image message in this order: the bitmap as a JPEG, then the text, then the media
     * type Image. The type is therefore written only after both payload files.
     */
    private void saveImageAndMessageLocal(Bitmap outputImage, String message) throws IOException
    {
        el.LogDebug("Storage path == " + Environment.getDataDirectory() + "/kiroco/");
        String IMAGE_FILENAME = "latest_pic.jpg";
        String MESSAGE_FILENAME = "latest_message";
        String MEDIA_TYPE_FILENAME = "latest_message_media_type";


        FileOutputStream out = null;
        FileOutputStream fos = null;
        FileOutputStream mediaTypeFos = null;

        try {
            out = openFileOutput(IMAGE_FILENAME, Context.MODE_PRIVATE);
            // Quality 100 is the highest JPEG setting. A null bitmap from decodeStream throws
            // here, after openFileOutput has already truncated latest_pic.jpg and before the
            // message and media type files are touched.
            outputImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            el.LogDebug("Successfully wrote image file to filesystem.");

            // Write out the message itself
            fos = openFileOutput(MESSAGE_FILENAME, Context.MODE_PRIVATE);
            fos.write(message.getBytes());
            fos.flush();
            fos.close();
            el.LogDebug("Successfully wrote message to filesystem.");

            // Write out the media type of the message
            mediaTypeFos = openFileOutput(MEDIA_TYPE_FILENAME, Context.MODE_PRIVATE);
            mediaTypeFos.write(new String("Image").getBytes());
            mediaTypeFos.flush();
            mediaTypeFos.close();
            el.LogDebug("Successfully wrote message type to filesystem.");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves a video message in this order: the raw bytes to latest_vid, then the text, then the
     * media type Video, so the type always comes last.
     */
    private void saveVideoAndMessageLocal(byte[] outputVideo, String message, String filetype) throws IOException
    {
        el.LogDebug("Storage path for video == " + Environment.getDataDirectory() + "/kiroco/");
        String VIDEO_FILENAME = "latest_vid";
        String MESSAGE_FILENAME = "latest_message";
        String MEDIA_TYPE_FILENAME = "latest_message_media_type";

        FileOutputStream out = null;
        FileOutputStream fos = null;
        FileOutputStream mediaTypeFos = null;

        try {

            out = openFileOutput(VIDEO_FILENAME, Context.MODE_PRIVATE);
            // The whole video is already in memory, as returned by readBytes, and is written in
            // one call.
            out.write(outputVideo);
            out.flush();
            out.close();
            el.LogDebug("Successfully wrote video file to filesystem.");

            // Write out the message itself
            fos = openFileOutput(MESSAGE_FILENAME, Context.MODE_PRIVATE);
            fos.write(message.getBytes());
            fos.flush();
            fos.close();
            el.LogDebug("Successfully wrote message to filesystem.");

            // Write out the media type of the message
            mediaTypeFos = openFileOutput(MEDIA_TYPE_FILENAME, Context.MODE_PRIVATE);
            mediaTypeFos.write(new String("Video").getBytes());
            mediaTypeFos.flush();
            mediaTypeFos.close();
            el.LogDebug("Successfully wrote message type to filesystem.");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns everything as one array. For a
     * 2500-byte stream the reads return 1024, 1024 and 452 bytes, then -1 ends the loop. The
     * caller closes the stream.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            // Only len bytes are copied, since the last read usually fills the buffer only partly.
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
    
    
    
    
    
    
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Fetched before the worker starts, because the worker uses it to post notifications.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        el.LogDebug("Service Started");

        // The worker starts once per service instance, when the service is created, not on each
        // start command.
        checkMessagesThread = new CheckMessagesThread();
        checkMessagesThread.start();


    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Ends the polling loop; the interrupt cuts its sleep short.
        ((CheckMessagesThread) checkMessagesThread).runThread = false;
        checkMessagesThread.interrupt();
    }

    private class CheckMessagesThread extends Thread
    {
        /**
         * Built once, when the thread is constructed, from the configured apiUrl; the request
         * paths below are appended to it.
         */
        final String messagesBaseUrl = KirocoProperties.getInstance().apiUrl + "messages/";

        /**
         * volatile so that this loop sees the write made by onDestroy on the main thread.
         */
        volatile boolean runThread = true;

        @Override
        public void run()
        {
            // runThread is cleared on the runOnce path and when the service is destroyed.
            while (runThread) {

                // Without a network the whole pass is skipped, including the runOnce stop, so a
                // runOnce start keeps retrying after each sleep until a network appears.
                if (isNetworkAvailable()) {
                    // Find out if there are any new messages
                    RestClient client = new RestClient(messagesBaseUrl + "check_new_messages_by_mobile_no/format/json/");
                    client.setContext(MessageService.this);

                    try
                    {
                        SharedPreferences prefs = MessageService.this.getSharedPreferences(
                                "com.evriro.kiroco", Context.MODE_PRIVATE);
                        // An unset number is sent as an empty mob_no parameter.
                        String phone_number = prefs.getString("phone_number", "");
                        client.addParam("mob_no", phone_number);

                        client.execute(RequestMethod.GET);

                        // Any other status skips the rest of the pass; the loop just sleeps and
                        // tries again.
                        if( client.getResponseCode() == 200)
                        {
                            el.LogDebug("Checking For New Messages For Mob No : " + phone_number);

                            JSONObject message = new JSONObject(client.getResponse());
                            // getBoolean throws if the key is missing, and that exception lands in
                            // the outer catch.
                            boolean new_messages = message.getBoolean("new_messages");


                            el.LogDebug("******************************* new_messages == " + new_messages);

                            if (new_messages)
                            {

                                // The latest message is fetched separately. Failures from here on
                                // are caught by the inner catch, so the notification step below
                                // still runs.
                                RestClient latestMessageClient = new RestClient(messagesBaseUrl +
                                "/latest_message_by_mob_no/format/json/");
                                latestMessageClient.setContext(MessageService.this);
                                try
                                {
                                    latestMessageClient.addParam("mob_no", phone_number);

                                    latestMessageClient.execute(RequestMethod.GET);
                                    if( latestMessageClient.getResponseCode() == 200)
                                    {
                                        // Get the latest message details
                                        JSONObject messageData = new JSONObject(latestMessageClient.getResponse());
                                        // Both flags are integers. A video wins when both are 1,
                                        // and when neither is 1 the message is treated as text
                                        // only.
                                        int contains_video = messageData.getInt("contains_video");
                                        int contains_image = messageData.getInt("contains_image");

                                        if(contains_video == 1)
                                        {
                                            el.LogDebug("Newest Message Contains A Video And Message == " + messageData.getString("message"));

                                            String video_url = messageData.getString("video_url");
                                            String new_message = messageData.getString("message");

                                            // Create the input stream from the URL to download the video from
                                            InputStream videoIn;
                                            try
                                            {
                                                // The whole response is read into memory before
                                                // anything is saved.
                                                videoIn = new URL(video_url).openStream();

                                                // Store the raw video data for writing to a file later
                                                byte[] videoFile = readBytes(videoIn);
                                                videoIn.close();

                                                // Get the extension of the video file
                                                String ext = video_url.substring(video_url.lastIndexOf(".")+1, video_url.length());
                                                el.LogDebug("Video file extension == " + ext);

                                                // Save the video and message locally
                                                saveVideoAndMessageLocal(videoFile, new_message, ext);
                                            }
                                            catch (Exception e) {
                                                el.LogException(e);
                                                e.printStackTrace();
                                                throw e;
                                            }

                                        }
                                        else if (contains_image == 1)
                                        {
                                            el.LogDebug("Newest Message Contains An Image");

                                            String image_url = messageData.getString("image_url");
                                            String new_message = messageData.getString("message");

                                            try
                                            {
                                                // decodeStream returns null for data it cannot
                                                // decode, and the save then throws.
                                                InputStream imageIn = new URL(image_url).openStream();
                                                Bitmap latestImage = BitmapFactory
                                                    .decodeStream(imageIn);
                                                imageIn.close();

                                                // Save the image and message locally
                                                saveImageAndMessageLocal(latestImage, new_message);

                                            }
                                            catch (Exception e) {
                                                el.LogException(e);
                                                e.printStackTrace();
                                                throw e;
                                            }

                                        }
                                        else
                                        {
                                            // Simply save the message locally.
                                            String new_message = messageData.getString("message");
                                            // The text-only path downloads nothing, so only the
                                            // save can fail here.
                                            saveMessageOnlyLocal(new_message);
                                        }

                                        // Runs only after the message was saved. A failed
                                        // download or save throws past it, so the message stays
                                        // unread and the next pass fetches it again.
                                        int read = messageData.getInt("read");
                                        // A message already flagged read is still saved on each
                                        // pass that reports new messages, but is not posted back
                                        // to the server.
                                        if(read == 0)
                                        {
                                            el.LogDebug("Message ID " + messageData.getString("id") + " Is Unread, " +
                                                    "Setting Read Status In Service ++++++++++++++++++++++++++++++++++++++++++++++");

                                            // Mark the message as read in the app server
                                            RestClient setReadClient = new RestClient(messagesBaseUrl +
                                                        "/mark_message_read/format/json/");
                                            setReadClient.setContext(MessageService.this);

                                            setReadClient.addParam("message_id", messageData.getString("id"));
                                            // The response of this POST is not inspected.
                                            setReadClient.execute(RequestMethod.POST);
                                        }
                                    } // if 200 (response code)
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                final Context context = getApplicationContext();
                                // Tapping the notification opens NewMessageActivity.
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                                        new Intent(context, NewMessageActivity.class), 0);

                                // Reached whenever the server reported new messages, whether or
                                // not the fetch and save above succeeded.
                                if(!runOnce) {
                                    Notification notifyDetails = new Notification.Builder(context)
                                            .setContentTitle("Your Jewellery Received A New Message")
                                            .setContentText("Click To View Message")
                                            .setWhen(System.currentTimeMillis())
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setAutoCancel(true)
                                            .setContentIntent(contentIntent)
                                            .getNotification();

                                    // A fixed id makes each notification replace the previous one
                                    // instead of stacking.
                                    mNotificationManager.notify(35178, notifyDetails);
                                } else {
                                    el.LogDebug("TRYING TO LAUNCH THE MESSAGE.........................");

                                }
                            }
                        }

                    } catch (Exception e) {
                        // Failures of the first request or of its JSON land here; the loop carries
                        // on to the runOnce check and the sleep.
                        e.printStackTrace();
                    }

                    if (runOnce) {
                        runThread = false;
                        // stopSelf leads to onDestroy, which clears runThread again and interrupts
                        // this thread.
                        self.stopSelf();
                    }
                } else {
                    el.LogDebug("No Network Connection, Skipping Message Check");
                }
                
                try
                {
                    // sleep_delay is read on each pass, so a later start command changes the
                    // interval from the next sleep on.
                    Thread.sleep(sleep_delay);
                }
                catch (InterruptedException e)
                {
                    // An interrupt only ends the sleep early; the while condition then decides
                    // whether the loop exits.
                    e.printStackTrace();
                }
            }
        }
    }
}
