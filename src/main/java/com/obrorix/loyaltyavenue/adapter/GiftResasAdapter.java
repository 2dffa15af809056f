/*
 * Builds one cached row per FidResa, showing the reserved Item with the gift layout: title, detail
 * and point cost, with no affordability colouring. Before filling a new row it may free the bitmap
 * of the convertView that ListView offers, when that view is not one of its own cached rows. The
 * image URL comes from the item, or from its group through GroupController when the item has none.
 * LoadImage then loads it with this adapter as listener.
 */
package com.obrorix.loyaltyavenue.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

public class GiftResasAdapter extends ArrayAdapter<FidResa> implements LoadImageListener
{
	/**
	 * Same list as the superclass holds; each entry must be non-null, since getItem() is called on
	 * it directly.
	 */
	private List<FidResa> resas;
	/**
	 * Row views of the most recently built row only; each new row overwrites them, so they hold no
	 * state between calls.
	 */
	private ImageView img;
	private TextView title;
	private TextView descr;
	private TextView points;
	private Context context;
	private SparseArray<View> views = new SparseArray<View>();
	
	public GiftResasAdapter(Context context, int textViewResourceId, List<FidResa> objects) 
	{
		super(context, textViewResourceId, objects);
		this.resas = objects;
		this.context = context;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Cache lookup by position; a hit returns the stored row without touching convertView or
		// its bitmap.
		View v = views.get(position);
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(R.layout.gift_item, null);

			Item item = resas.get(position).getItem();

			if (item != null) 
			{
				// Frees the bitmap of the view offered for reuse, unless that view is the cached row
				// of another position, which is shown again as it is. The drawable is cleared right
				// after recycling, so the view never draws a recycled bitmap.
				if( convertView != null && views.indexOfValue(convertView) < 0 )
				{
					// recycle image
					ImageView oldImg = (ImageView)convertView.findViewById(R.id.imageViewGift);
					// The cast expects the old image to be a BitmapDrawable or null.
					BitmapDrawable current = (BitmapDrawable)oldImg.getDrawable();
					if( current != null )
					{
						LoadImage.recycleBitmap(current);	
						oldImg.setImageDrawable(null);
					}
					
				}
				
				img = (ImageView) v.findViewById(R.id.imageViewGift);
				title = (TextView) v.findViewById(R.id.titleGift);
				descr = (TextView) v.findViewById(R.id.detailGift);
				points = (TextView) v.findViewById(R.id.pointsGift);
				
				title.setText(item.getDescr());
				descr.setText(item.getDetail());
				points.setText(Integer.toString(item.getPoint()));

				// get image
				String itemImage = item.getImage();
				// Falls back to the group's image; item.getGroup() must be non-null here, and an
				// unknown group gives a null URL.
				if( ObrorixUtil.isEmpty(itemImage) )
				{
					Group temp = GroupController.getGroup(context, item.getGroup().getId());
					if( temp != null )
					{
						itemImage = temp.getImgUrl();
					}
					else
					{
						itemImage = null;
					}
				}				

				new LoadImage(context, this, img).execute(itemImage);
			}
			// Cached even when the item is null, so that position keeps an unfilled row.
			views.put(position, v);
		}

		return v;
	}
	
	public void processLoadImage(ImageViewDrawable result) 
	{
		// A null result leaves the ImageView as it was.
		if( result != null )
			result.getImage().setImageDrawable(result.getDrawable());
	}

}
