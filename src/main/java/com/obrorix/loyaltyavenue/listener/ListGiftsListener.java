/*
 * Opens the Gift screen for the tapped row of a gift list. The click position indexes the items
 * list given to the constructor. The chosen item goes to the new screen along with the fidelity
 * member and AlphaMember held since construction, followed by a fade transition.
 */
package com.obrorix.loyaltyavenue.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.obrorix.loyaltyavenue.views.gifts.Gift;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;

import java.util.List;

public class ListGiftsListener implements OnItemClickListener{

	private List<Item> items;
	private Activity activity;
	private AlphaMember alpha;
	private FidelityMember fm;
	/**
	 * Last tapped item, overwritten on each click.
	 */
	private Item item;
	
	public ListGiftsListener(Activity activity, List<Item> items, AlphaMember alpha, FidelityMember fm) {
		this.activity = activity;
		this.alpha = alpha;
		this.fm = fm;
		this.items = items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes items directly; a null entry at that index is ignored.
		this.item = items.get(position);
		if (this.item != null) {
			Intent intent = new Intent(activity, Gift.class);
			intent.putExtra("item", this.item);
			intent.putExtra("fm", this.fm);
			intent.putExtra("alpha", this.alpha);
			this.activity.startActivityForResult(intent, Activity.RESULT_OK);
			this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
