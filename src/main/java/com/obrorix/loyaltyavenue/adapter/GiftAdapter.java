/*
 * Builds one cached row per gift Item, showing title, detail and point cost, and colours the
 * points area by whether the member can afford the gift. The comparison uses the point balance of
 * the FidelityMember given to the constructor, so that member must not be null once a row is
 * built. When the item has no image of its own, the image URL of its group is fetched through
 * GroupController. The chosen URL is handed to a LoadImage task whose listener is this adapter.
 */
package com.obrorix.loyaltyavenue.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

public class GiftAdapter extends ArrayAdapter<Item> implements LoadImageListener
{
	/**
	 * Member whose point balance, read at each row build, decides the background colour of the
	 * points area.
	 */
	private FidelityMember fm;
	private Context context;
	private SparseArray<View> views = new SparseArray<View>();
	
	public GiftAdapter(Context context, int textViewResourceId, List<Item> objects, FidelityMember fm) 
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.fm = fm;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Rows are cached by position and convertView is ignored, so each row is filled only on
		// its first request.
		View v = views.get(position);
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(R.layout.gift_item, null);

			Item item = getItem(position);

			if (item != null) 
			{
				ImageView img = (ImageView) v.findViewById(R.id.imageViewGift);
				TextView title = (TextView) v.findViewById(R.id.titleGift);
				TextView descr = (TextView) v.findViewById(R.id.detailGift);
				LinearLayout layout = (LinearLayout) v.findViewById(R.id.layoutPointsGift);
				TextView points = (TextView) v.findViewById(R.id.pointsGift);
				
				title.setText(item.getDescr());
				descr.setText(item.getDetail());
				points.setText(Integer.toString(item.getPoint()));
				// Strictly more points than the balance turns the area grey; e.g. cost 500 with
				// balance 300 is grey, while cost 300 with balance 300 gets the app colour.
				if( item.getPoint() > fm.getNbPoint() )
				{
					// Not enough points
					layout.setBackgroundColor(Color.rgb(164, 164, 164));
				}
				else
				{
					// enough points
					layout.setBackgroundColor(context.getResources().getColor(R.color.APP_COLOR));
				}
				
				// get image
				String itemImage = item.getImage();
				// Falls back to the group's image; item.getGroup() must then be non-null, and an
				// unknown group leaves the URL null.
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
			// Cached even when the item is null, leaving an empty inflated row at that position.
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
