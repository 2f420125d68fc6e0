/*
 * Binds rows of an SMS cursor to sms_list_item views. newView inflates the layout, and bindView,
 * given the cursor on a row, writes the sender line and the message body.
 */
package com.evriro.kiroco.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.evriro.kiroco.EsdacLogging;
import com.evriro.kiroco.R;

public class TreasureChestSMSAdapter extends CursorAdapter {

	Context mContext;
	private LayoutInflater mInflator;
    private EsdacLogging el;

	public TreasureChestSMSAdapter(Context ctx, Cursor c, int flags) {
		super(ctx, c, flags);

		mContext = ctx;
		mInflator = LayoutInflater.from(ctx);
        el = new EsdacLogging("KIROCO");

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		

		TextView msgFrom = (TextView) view.findViewById(R.id.SMSMessageFrom);

		// Columns are read by position, not by name: index 2 is shown as the sender and index 5 as
		// the body, so the query's projection must keep that order.
		msgFrom.setText("From : " + cursor.getString(2));
		
		TextView msgBody = (TextView) view.findViewById(R.id.SMSMessageBody);

		msgBody.setText(cursor.getString(5));
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View v = mInflator.inflate(R.layout.sms_list_item, parent, false);

		return v;
	}

}
