/*
 * Opens the store screen for the Group tapped in a store grid and passes it a fromProfile flag.
 * The screen is started for a result, so the calling activity gets its reply under
 * ACTIVITY_RESULT_SHOW_STORE.
 */
package com.obrorix.loyaltyavenue.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obrorix.loyaltyavenue.adapter.StoresAdapter;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.bean.Group;

public class ListViewStoresListener implements AdapterView.OnItemClickListener {
	
	private Activity context;
	
	private GridView lv;
	
	private Boolean fromProfile;

	/**
	 * The two-argument form sends FALSE as fromProfile.
	 */
	public ListViewStoresListener(Activity context, GridView lv) {
		this(context, lv, Boolean.FALSE);
	}
	
	public ListViewStoresListener(Activity context, GridView lv, Boolean fromProfile) {
		this.context = context;
		this.lv = lv;
		this.fromProfile = fromProfile;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid's adapter must be a StoresAdapter, or this cast fails.
		StoresAdapter adapter = (StoresAdapter) lv.getAdapter();
		Group g =  adapter.getItem(position);			
		Intent intent = new Intent(context, FragmentStoreMain.class);
		intent.putExtra("group", g);
		intent.putExtra("fromProfile", fromProfile);
		context.startActivityForResult(intent, Constants.ACTIVITY_RESULT_SHOW_STORE);		
	}
}
