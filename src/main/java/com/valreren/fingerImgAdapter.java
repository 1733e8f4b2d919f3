/*
 * Binds each fingerImg in the list to one row of the given layout. The row's imgIcon shows the BMP
 * bytes decoded to a bitmap, and its txtTitle shows a finger name looked up from the position.
 * Rows that the list hands back are reused instead of being inflated again.
 */
package com.valreren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

// List rows of finger images: the image decoded from its BMP and a title naming the finger position.
public class fingerImgAdapter extends ArrayAdapter<fingerImg> {
	/**
	 * Indexed by finger position 0 to 10, so 1 gives Right thumb and 6 gives Left thumb.
	 */
	private static final String[] FINGERS = { "Unknown finger", "Right thumb", "Right index finger",
			"Right middle finger", "Right ring finger", "Right little finger", "Left thumb",
			"Left index finger", "Left middle finger", "Left ring finger", "Left little finger" };
	private final int layoutResourceId;

	public fingerImgAdapter(Context context, int layoutResourceId, List<fingerImg> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		// A position outside 0 to 10 gets a numbered title instead, so 12 shows Finger 12. Bytes
		// that BitmapFactory cannot decode give a null bitmap, which leaves the image view empty.
		fingerImg f = getItem(position);
		((ImageView) row.findViewById(R.id.imgIcon))
				.setImageBitmap(BitmapFactory.decodeByteArray(f.image, 0, f.image.length));
		((TextView) row.findViewById(R.id.txtTitle)).setText(f.position >= 0 && f.position < FINGERS.length
				? FINGERS[f.position] : "Finger " + f.position);
		return row;
	}
}
