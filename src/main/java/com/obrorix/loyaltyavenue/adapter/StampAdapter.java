/*
 * Shows a row of stamp slots: positions below checkedItem show the stamp bitmap, and every other
 * position shows its Integer item as a number. Rows are reused from convertView, so both views get
 * their visibility set on each call.
 */
package com.obrorix.loyaltyavenue.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;

import java.util.List;

public class StampAdapter extends ArrayAdapter<Integer>
{
	private Context context;
	/**
	 * Count of stamps already validated; it is unboxed in the comparison, so it must not be null.
	 */
	private Integer checkedItem;
	private Bitmap stamp;
	
	public StampAdapter(Context context, int textViewResourceId, List<Integer> objects, Integer checkedItem, Bitmap stamp)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.checkedItem = checkedItem;
		this.stamp = stamp;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.stamp_item, null);
		}

		TextView stampNumber = (TextView) v.findViewById(R.id.stamp_number);
		ImageView stampImg = (ImageView) v.findViewById(R.id.stamp_img);

		// With checkedItem 3, positions 0, 1 and 2 show the stamp and positions 3 onward show
		// their numbers.
		if( position >= checkedItem )
		{
			// Not already validate
			stampNumber.setVisibility(View.VISIBLE);
			stampImg.setVisibility(View.GONE);

			stampNumber.setText(String.valueOf(getItem(position)));
		}
		else
		{
			// already validate
			stampNumber.setVisibility(View.GONE);
			stampImg.setVisibility(View.VISIBLE);

			stampImg.setImageBitmap(stamp);
		}

		return v;
	}
	
}
