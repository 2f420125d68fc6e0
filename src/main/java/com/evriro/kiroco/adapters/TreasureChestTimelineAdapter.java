/*
 * Renders a mixed timeline of image, SMS and note rows from one cursor, all inside a single
 * treasurechest_timeline_image layout. The string in the type column drives both getItemViewType,
 * which maps it to 0, 1 or 2, and bindView, which fills the same message text view and thumbnail
 * image view differently for each type. Each bound row tags its text view with the row's id string
 * and its image view with the type string, so a handler can tell what kind of item was tapped.
 */
package com.evriro.kiroco.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.R;

public class TreasureChestTimelineAdapter extends CursorAdapter {

	Context mContext;
	private LayoutInflater mInflator;
    private EsdacLogging el;
    
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_SMS = 1;
    private static final int TYPE_NOTE = 2;

    

	public TreasureChestTimelineAdapter(Context ctx, Cursor c, int flags) {
		super(ctx, c, false);

		mContext = ctx;
		mInflator = LayoutInflater.from(ctx);
        el = new EsdacLogging("KIROCO");

	}

	/**
	 * Maps the current row's type: image to 0, sms to 1, note to 2. The comparison is
	 * case-sensitive, so "Image" falls to the last branch.
	 */
	private int getItemViewType(Cursor cursor) {
		
        String ViewType = cursor.getString(cursor.getColumnIndex("type"));

        if (ViewType.equals("image")) {
            return TYPE_IMAGE;
        } else if (ViewType.equals("sms")) {
            return TYPE_SMS;
        } else if (ViewType.equals("note")) {
            return TYPE_NOTE;
        } else {
            // Unknown row type
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter's getItem returns its cursor already moved to position, so the private
        // overload reads that row's type.
        Cursor cursor = (Cursor)getItem(position);
        return getItemViewType(cursor);
    }

    @Override
    public int getViewTypeCount() {
        // Three matches the known types 0, 1 and 2 returned above.
        return 3;
    }

    public static class ViewHolder {
        public TextView textView;
    }
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		String type = cursor.getString(cursor.getColumnIndex("type"));
		
		if(type.equals("image"))
		{
			
			el.LogDebug("ADDING AN IMAGE TO THE LIST VIEW");
			
			TextView tcImageMessageTV = (TextView) view.findViewById(R.id.tc_image_message);
			ImageView tcImageThumbIV = (ImageView) view.findViewById(R.id.tc_image_thumb);

			// The id column is read as a string and stored as a plain, unkeyed tag, unlike the
			// keyed tags in the jewellery lists.
			String id = cursor.getString(cursor.getColumnIndex("id"));

            el.LogDebug("message == " + cursor.getString(cursor.getColumnIndex("message")));
			tcImageMessageTV.setText(cursor.getString(cursor.getColumnIndex("message")));

			//Store the ID of the item
			tcImageMessageTV.setTag(id);
			tcImageThumbIV.setTag(type);
			
			
			// Convert any blob to images 
			byte[] thumbBa = cursor.getBlob(cursor.getColumnIndex("media_thumb"));

			// Rows with no media_thumb blob fall back to the launcher icon.
			if (thumbBa != null)
			{
				 Bitmap bitm = BitmapFactory.decodeByteArray(thumbBa, 0, thumbBa.length);
			
				 tcImageThumbIV.setImageBitmap(bitm);
			}
			else
			{
				tcImageThumbIV.setImageResource(R.drawable.ic_launcher);
			}
		}
		else if(type.equals("sms"))
		{
			el.LogDebug("ADDING AN SMS TO THE LIST VIEW");
			
			// SMS rows use the image layout's view ids, so the same ids serve all three types.
			TextView tcSmsMessageTV = (TextView) view.findViewById(R.id.tc_image_message);
			ImageView tcImageThumbIV = (ImageView) view.findViewById(R.id.tc_image_thumb);

			String id = cursor.getString(cursor.getColumnIndex("id"));

			tcSmsMessageTV.setText(cursor.getString(cursor.getColumnIndex("message")));

			//Store the ID of the item
			tcSmsMessageTV.setTag(id);
			
			// Set the SMS Icon 
			tcImageThumbIV.setImageResource(R.drawable.sms);
			tcImageThumbIV.setTag(type);
		
		}
		else if (type.equals("note"))
		{
			el.LogDebug("ADDING AN NOTE TO THE LIST VIEW");
			TextView tcNoteMessageTV = (TextView) view.findViewById(R.id.tc_image_message);
			ImageView tcNoteThumbIV = (ImageView) view.findViewById(R.id.tc_image_thumb);

			String id = cursor.getString(cursor.getColumnIndex("id"));

			tcNoteMessageTV.setText(cursor.getString(cursor.getColumnIndex("message")));

			//Store the ID of the item
			tcNoteMessageTV.setTag(id);
			
			// Set the Note Icon 
			tcNoteThumbIV.setImageResource(R.drawable.note);
			tcNoteThumbIV.setTag(type);			
		}
		
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// One layout serves every type, so bindView only swaps the text, icon and tags.
		View v = mInflator.inflate(R.layout.treasurechest_timeline_image, parent, false);

		
		return v;
	}

}
