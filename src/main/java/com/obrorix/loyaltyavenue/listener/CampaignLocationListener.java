/*
 * Re-orders a list of campaigns by distance from each new location fix and shows it.
 * onLocationChanged passes the fix's latitude and longitude with the list to
 * GeoUtil.sortByNearest. It then builds a fresh DealsAdapter over that same list object, sets a
 * layout animation and swaps the empty-state text for the list. The three provider callbacks do
 * nothing.
 */
package com.obrorix.loyaltyavenue.listener;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.DealsAdapter;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.util.GeoUtil;

import java.util.List;

public class CampaignLocationListener implements LocationListener{

	private Context context;
	private ListView lv;
	private TextView empty;
	private List<Campaign> deals;
	
	public CampaignLocationListener(Context context, List<Campaign> deals, ListView lv, TextView empty) {
		this.context = context;
		this.deals = deals;
		this.lv = lv;
		this.empty = empty;
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onLocationChanged(Location location) {
		double clat = location.getLatitude();
		double clong = location.getLongitude();
		GeoUtil.sortByNearest(clat, clong, deals);
		DealsAdapter adapter = new DealsAdapter(context, R.layout.list_item, deals);
		lv.setAdapter(adapter);
		LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(context, R.anim.fill_list));
		lv.setLayoutAnimation(controller);
		// The list is shown and the empty text hidden on every fix, even when deals holds no
		// items.
		lv.setVisibility(View.VISIBLE);
		empty.setVisibility(View.GONE);
	}
}
