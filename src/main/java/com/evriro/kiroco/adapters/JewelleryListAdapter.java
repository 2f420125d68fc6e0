/*
 * Binds each row of a jewellery cursor to a spinner_jewellery row. newView only inflates the
 * layout; CursorAdapter then calls bindView with the cursor on that row, which writes the fixed
 * label and the nickname and shows a picture decoded from the stored image blob. The row's _id and
 * nfcid are stored as keyed tags on the nickname view, so any code holding the view can read them
 * back.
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

public class JewelleryListAdapter extends CursorAdapter {

	Context mContext;
	private LayoutInflater mInflator;
    private EsdacLogging el;
	
	
	/**
	 * The inflater is looked up once here and reused by every newView call; flags go straight to
	 * CursorAdapter.
	 */
	public JewelleryListAdapter(Context ctx, Cursor c, int flags) {
		super(ctx, c, flags);

		mContext = ctx;
		mInflator = LayoutInflater.from(ctx);
        el = new EsdacLogging("KIROCO");

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView main_txt = (TextView) view.findViewById(R.id.text_main_seen);
		main_txt.setText("Jewellery Nickname:");
		
		TextView sub = (TextView) view.findViewById(R.id.sub_text_seen);
		sub.setText(cursor.getString(cursor.getColumnIndex("nickname")));
		
		ImageView left_pic = (ImageView) view.findViewById(R.id.left_pic);
		
		//Store the ID of the item		
		sub.setTag(R.id.id_jewellery_rowid, cursor.getInt(cursor.getColumnIndex("_id")));
		
		//Store the NFCID of the jewellery
        el.LogDebug("NFC ID IN JEWELLERY ADAPTER == " + cursor.getString(cursor.getColumnIndex("nfcid")));
		sub.setTag(R.id.id_jewellery_nfcid, cursor.getString(cursor.getColumnIndex("nfcid")));		

		
		
		
		// Convert any blob to images 
		byte[] iconBa = cursor.getBlob(cursor.getColumnIndex("image"));

		// A null blob gets the launcher icon, so rows without a saved picture still show an image.
		if (iconBa != null)
		{
			 Bitmap bitm = BitmapFactory.decodeByteArray(iconBa, 0, iconBa.length);
		
			 left_pic.setImageBitmap(bitm);
		}
		else
		{
			left_pic.setImageResource(R.drawable.ic_launcher);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View v = mInflator.inflate(R.layout.spinner_jewellery, parent, false);

		return v;
	}

}
