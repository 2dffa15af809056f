/*
 * Fetches deals on a background thread and hands the list to the listener on the UI thread. A true
 * parameter triggers a refresh: the total deal count and the refresh time are saved as
 * preferences, and a limited load runs near the given location. A false parameter reads deals
 * through getAllDeals instead. Both paths need the network; without it the listener receives null.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.loyaltyavenue.listener.GetAllDealsListener;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.controller.DealsController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.Date;
import java.util.List;

public class GetAllDeals extends AsyncTask<Boolean, Void, List<Campaign>> {

	private GetAllDealsListener mListener;
	private Context mContext;
	private Location mLocation;

	public GetAllDeals(Context context, GetAllDealsListener listener, Location location) {
		this.mContext = context;
		this.mListener = listener;
		this.mLocation = location;
	}

	@Override
	protected List<Campaign> doInBackground(Boolean... params) {
		List<Campaign> deals = null;
		// Only the first parameter is read, and one must be passed.
		boolean needToUpdate = params[0];
		if (needToUpdate && NetworkUtil.isNetworkAvailable(mContext)) {
			Log.d("LOYALTY_AVENUE", "Mise à jour des Bons Plans");
			Integer maxDeals = DealsController.countAllDeals(mContext);
			ObrorixUtil.setPreferences(mContext, "MAX_DEALS", maxDeals.toString());
			// Left null when no location was given, so the limited load runs without coordinates.
			Double latitude = null;
			Double longitude = null;
			if (mLocation != null) {
				latitude = mLocation.getLatitude();
				longitude = mLocation.getLongitude();
			}
			deals = DealsController.loadLimitedDeals(mContext, 0, 10, latitude, longitude);
			// Saved as milliseconds since the epoch, after the load returns.
			ObrorixUtil.setPreferences(mContext, "last_deals_update_time", Long.toString(new Date().getTime()));
		} else if (NetworkUtil.isNetworkAvailable(mContext)){
			Log.d("LOYALTY_AVENUE", "Pas de mises à jour. Dernière mise à jour il y a .");
			deals = DealsController.getAllDeals(mContext, false);
		}
		return deals;
	}

	@Override
	protected void onPostExecute(List<Campaign> result) {
		super.onPostExecute(result);
		this.mListener.processGetAllDeals(result);
	}
}
