package com.obrorix.loyaltyavenue.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;

/**
 * Re-sorts the locator's items around each position it receives and refreshes the grid with them.
 */
public class GlobalLocationListener implements LocationListener {

	private Locator locator;
	private Context context;
	private GridView lv;
	private TextView empty;

	public GlobalLocationListener(Locator locator, Context context, GridView lv, TextView empty){
		this.locator = locator;	
		this.context = context;
		this.lv = lv;
		this.empty = empty;
	}

	/**
	 * Uses the network provider's cached fix at once when one exists. Otherwise it asks for one
	 * update, which arrives in onLocationChanged on the calling thread's looper because the looper
	 * is null.
	 */
	public void launchGeoloc(LocationManager locationManager){
		if(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null){
			this.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		} else {
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);	
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {   
		// Sorting must come before setAdapter, since the adapter reads the list in its current
		// order.
		locate(location.getLatitude(), location.getLongitude());
		lv.setAdapter(getLocator().getAdapter());
		LayoutAnimationController c = new LayoutAnimationController(
				AnimationUtils.loadAnimation(context, R.anim.fill_list));
		lv.setLayoutAnimation(c);
		lv.setVisibility(View.VISIBLE);
		// The placeholder view is optional; when present, it is hidden once results are shown.
		if(empty != null)
			empty.setVisibility(View.GONE);
	}	

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(getClass().getSimpleName(), "/!\\ Provider Disabled /!\\");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(getClass().getSimpleName(), "/!\\ Provider Enabled /!\\");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(getClass().getSimpleName(), "/!\\ Provider Status Changed /!\\");
	}

	public Locator getLocator() {
		return locator;
	}

	public void locate(double latitude, double longitude) {
		locator.sort(latitude, longitude);
	}
}
