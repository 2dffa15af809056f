/*
 * Opens the Coupon screen for the Sent tapped in either a grid or a list. Both constructors store
 * the view as an AbsListView, so one click handler serves both.
 */
package com.obrorix.loyaltyavenue.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.obrorix.loyaltyavenue.views.checkin.Coupon;
import com.obrorix.smartLib.bean.Sent;

public class ListViewSentsListener implements AdapterView.OnItemClickListener {
	
	private Context context;
	
	private AbsListView lv;

	public ListViewSentsListener(Context context, GridView lv) {
		this.context = context;
		this.lv = lv;
	}	

	public ListViewSentsListener(Context context, ListView lv) {
		this.context = context;
		this.lv = lv;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item at the tapped position must be a Sent, and a null item opens nothing.
		Sent s = (Sent) lv.getAdapter().getItem(position);
		if (s != null) {
			Intent intent = new Intent(context, Coupon.class);
			intent.putExtra("coupon", s);
			context.startActivity(intent);
		}
		
	}
	
}
