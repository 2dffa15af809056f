/*
 * Opens the gift screen for a reservation tapped in a grid. The item at the tapped position is
 * cast to FidResa and its Item is taken out; when that Item is present, it goes to the Gift
 * activity along with the member objects and an isResa flag set to true, with a fade transition.
 */
package com.obrorix.loyaltyavenue.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obrorix.loyaltyavenue.views.gifts.Gift;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;

public class ListGiftsResasListener implements AdapterView.OnItemClickListener {
	
	private Activity activity;
		
	private GridView lv;	
	private AlphaMember alpha;
	private FidelityMember fm;	
	

	private Item item;
	

	public ListGiftsResasListener(Activity activity, GridView lv, AlphaMember alpha, FidelityMember fm) {
		this.activity = activity;
		this.lv = lv;
		this.alpha = alpha;
		this.fm = fm;
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads from the stored grid, not the parent argument, so the grid's adapter must hold
		// FidResa objects or the cast fails.
		item = ((FidResa) lv.getAdapter().getItem(position)).getItem();
		if (item!= null) {					
			Intent intent = new Intent(activity, Gift.class);
			intent.putExtra("item", item);
			intent.putExtra("isResa", Boolean.TRUE);
			intent.putExtra("fm", fm);
			intent.putExtra("alpha", alpha);
			activity.startActivity(intent);	
			activity.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}	
		
	}
}
