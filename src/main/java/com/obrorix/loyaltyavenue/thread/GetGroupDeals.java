/*
 * Counts and loads the deals of one group on a background thread, then gives both the count and
 * the list to the listener.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.listener.GetGroupDealsListener;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.DealsController;

import java.util.List;

public class GetGroupDeals extends AsyncTask<Group, Void, List<Campaign>> {

	private GetGroupDealsListener mListener;
	private Context mContext;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible on the UI thread.
	 */
	private Integer count;

	public GetGroupDeals(Context context, GetGroupDealsListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected List<Campaign> doInBackground(Group... params) {
		Group g = params[0];
		List<Campaign> deals = null;
		count = DealsController.count(mContext, g);
		
		// The group and its id must be non-null, because the id is turned into the idGroup
		// criterion string.
		Criteria criteria = new Criteria("idGroup", g.getId().toString());
		deals = DealsController.getRealDeals(mContext, criteria);
		
		return deals;
	}

	@Override
	protected void onPostExecute(List<Campaign> result) {
		super.onPostExecute(result);
		this.mListener.processGetDeals(count, result);
	}
}
