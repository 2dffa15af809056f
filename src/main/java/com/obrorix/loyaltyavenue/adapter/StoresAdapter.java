/*
 * Builds one cached row per Group, with the layout given as textViewResourceId. The constructor
 * used decides how images load. With a card listener, LoadGroupCardImage gets the whole group.
 * Otherwise LoadImage gets the group's image URL with the given image listener. Rows are kept by
 * position until notifyDataSetChanged clears the cache.
 */
package com.obrorix.loyaltyavenue.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadGroupCardImageListener;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.LoadGroupCardImage;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.smartLib.bean.Group;

import java.util.List;

public class StoresAdapter extends ArrayAdapter<Group>
{
	private Context context;
	private SparseArray<View> views = new SparseArray<View>();
	/**
	 * Used as the layout to inflate for each row, not as a text view id.
	 */
	private int textViewResourceId;
	/**
	 * Holds the group of the call in progress only.
	 */
	private Group group;
	/**
	 * Each constructor sets exactly one of these two listeners; a non-null card listener selects
	 * LoadGroupCardImage in getView.
	 */
	private LoadGroupCardImageListener mCardListener;
	private LoadImageListener mListener;
	

	public StoresAdapter(Context context, int textViewResourceId, List<Group> objects, 
			LoadGroupCardImageListener list) 
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.mCardListener = list;
	}
	
	public StoresAdapter(Context context, int textViewResourceId, List<Group> objects, 
			LoadImageListener list) 
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.mListener = list;
	}

	// private view holder class
	private static class ViewHolder 
	{
		TextView txtTitle;
		TextView txtDescr;
		ImageView img;
	}

	/**
	 * The rows are cached by position, so a change of the list (add, sort, a new page) drops them
	 * and each position builds its row again from its group.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		// Cleared before the notification so any later getView finds no stale row.
		views.clear();
		super.notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Cache lookup by position; convertView is ignored.
		View v = views.get(position);
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(textViewResourceId, null);
			
			ViewHolder holder = new ViewHolder();
			holder.txtTitle = (TextView) v.findViewById(R.id.titleStore);
			holder.txtDescr = (TextView) v.findViewById(R.id.briefStore);
			holder.img = (ImageView) v.findViewById(R.id.imageViewStore);
			v.setTag(holder);

			group = getItem(position);
			if (group != null) 
			{
				holder.txtTitle.setText(group.getSalesDescr());
				
				// The briefStore view may be absent from the inflated layout, so it is only filled
				// when found.
				if( holder.txtDescr != null )
				{
					holder.txtDescr.setText(group.getCompanyBrief());
				}
				
				if( mCardListener != null )
				{
					new LoadGroupCardImage(context, this.mCardListener, holder.img).execute(group);
				}
				else
				{
					new LoadImage(context, this.mListener, holder.img).execute(group.getImgUrl());
				}
			}
			else
			{
				Log.d("LOYALTY_AVENUE", "Group not found ! position : "+position);
			}
			// Cached once per position, even when the group is null, until the list changes.
			views.append(position, v);
		}
		
		return v;
	}
}
