/*
 * Shows an in-memory list of sent messages. For each position, getView builds a row from the
 * SentMessagesListData at that index. The row shows the message text and a read or unread icon,
 * and messages flagged as holding an image also get a thumbnail requested from ImageLoader by URL.
 * The URL prefix comes from KirocoProperties when the class loads, and the list given to
 * ArrayAdapter is also kept for direct indexing.
 */
package com.evriro.kiroco.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriro.kiroco.KirocoProperties;
import com.evriro.kiroco.R;
import com.evriro.kiroco.SentMessagesListData;
import com.evriro.kiroco.lazyload.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class SentMessagesAdapter extends ArrayAdapter<SentMessagesListData> {
	private final Context activity;
	private final List<SentMessagesListData> sentMessageList;
	public ImageLoader imageLoader;
	private LayoutInflater mInflator;
    /**
     * Read once at class initialisation, so later changes to the singleton's value are not seen
     * here.
     */
    static final String thumbUrl = KirocoProperties.getInstance().uploadThumbUrl;

	public SentMessagesAdapter(Context activity, List<SentMessagesListData> sentMessages) {
		super(activity, 0, sentMessages);

		this.activity = activity;
		this.sentMessageList = sentMessages;

		mInflator = LayoutInflater.from(activity);
		
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView goes unused, so no row carries over
		// a thumbnail from another message.
		View rowView = mInflator.inflate(R.layout.sent_message_list_item, parent, false);

		TextView sentMessageMessageTV = (TextView) rowView.findViewById(R.id.sentMessageMessageTV);
		ImageView sentMessageSentIV = (ImageView) rowView.findViewById(R.id.sentMessageSentIV);
		
		SentMessagesListData smld = sentMessageList.get(position);

		
		
		sentMessageMessageTV.setText(smld.message);
		
		if(smld.read)
			sentMessageSentIV.setImageResource(R.drawable.message_read);
		else
			sentMessageSentIV.setImageResource(R.drawable.message_not_read);
		
		
		
		if(smld.containsImage)
		{
			ImageView sentMessageThumbIV = (ImageView) rowView.findViewById(R.id.sentMessageThumbIV);
			// The thumbnail URL is the prefix, then the message id, then .png; for id 57 it ends
			// in 57.png.
			imageLoader.DisplayImage(thumbUrl + smld.id + ".png", sentMessageThumbIV);
		}
		

		return rowView;
	}
	

	 private Bitmap getBitmapFromURL(String src) {
		    try {
		        URL url = new URL(src);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        connection.setDoInput(true);
		        connection.connect();
		        InputStream input = connection.getInputStream();
		        Bitmap myBitmap = BitmapFactory.decodeStream(input);
		        return myBitmap;
		    } catch (IOException e) {
		        e.printStackTrace();
		        return null;
		    }
	}
}
