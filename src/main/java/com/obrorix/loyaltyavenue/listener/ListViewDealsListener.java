/*
 * Turns a tap on a deal grid cell into a launch of the store screen for that deal's group. The
 * campaign comes straight from a DealsAdapter, or from the Sent row of a SentsAdapter. Its group
 * is then looked up by group id through the groups DAO.
 */
package com.obrorix.loyaltyavenue.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.obrorix.loyaltyavenue.adapter.DealsAdapter;
import com.obrorix.loyaltyavenue.adapter.SentsAdapter;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.dao.DAOFactory;

public class ListViewDealsListener implements AdapterView.OnItemClickListener {
	
	private Context context;
	
	private GridView lv;

	public ListViewDealsListener(Context context, GridView lv) {
		this.context = context;
		this.lv = lv;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Campaign c;
		ListAdapter a = lv.getAdapter();
		if (a instanceof SentsAdapter) {
			SentsAdapter adapter = (SentsAdapter) a;
			c = adapter.getItem(position).getCampaign();
		}
		else {
			// Any adapter other than SentsAdapter is cast to DealsAdapter, so a third kind of
			// adapter fails here.
			DealsAdapter adapter = (DealsAdapter) a;
			c = adapter.getItem(position);
		}
		if (c != null) {			
			Intent intent = new Intent(context, FragmentStoreMain.class);
			intent.putExtra("deal", c);
			Group g = DAOFactory.getGroupsDAO(context).find(c.getIdGroup());
			// Nothing opens when no group is found, even for a non-null campaign.
			if (g != null) {			
				intent.putExtra("group", g);
				context.startActivity(intent);
			}
		}
		
	}
}
