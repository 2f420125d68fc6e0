package com.evriro.kiroco;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that takes the whole size its parent gives, whatever the video's aspect.
 */
public class StretchVideoView extends VideoView {

	public StretchVideoView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
}
