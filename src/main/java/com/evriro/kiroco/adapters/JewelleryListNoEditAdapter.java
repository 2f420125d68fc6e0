/*
 * Presents jewellery cursor rows the same way as the editable list, but in
 * spinner_jewellery_no_edit rows. newView only inflates; bindView, called by CursorAdapter with
 * the cursor on a row, writes the label and nickname, tags the nickname view with _id and nfcid,
 * and shows the image blob or a fallback icon.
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

public class JewelleryListNoEditAdapter extends CursorAdapter {

	Context mContext;
	private LayoutInflater mInflator;
    private EsdacLogging el;
	
	
	public JewelleryListNoEditAdapter(Context ctx, Cursor c, int flags) {
		super(ctx, c, flags);

		mContext = ctx;
		mInflator = LayoutInflater.from(ctx);
        el = new EsdacLogging("KIROCO");

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView main_txt = (TextView) view.findViewById(R.id.text_main_seen);
		main_txt.setText("Jewellery Nickname:");
		
		// The cursor must carry nickname, _id, nfcid and image columns, since each is looked up by
		// name with getColumnIndex.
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

		// A null blob falls back to the launcher icon.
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

		View v = mInflator.inflate(R.layout.spinner_jewellery_no_edit, parent, false);

		return v;
	}

}
