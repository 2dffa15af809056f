/*
 * Loads one page of up to ten gifts on a background thread and passes it to the listener. Calling
 * with no parameter starts over: it clears the stored items, saves the total gift count in
 * MAX_GIFTS and loads from index 0.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.GetAllGiftsListener;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.controller.CatalogController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

public class GetAllGifts extends AsyncTask<Integer, Void, List<Item>> {



	private GetAllGiftsListener mListener;
	private Context mContext;

	public GetAllGifts(Context context, GetAllGiftsListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected List<Item> doInBackground(Integer... params) {
		Integer index = 0;
		// Page size handed to getAllGifts on every call.
		Integer coreSize = 10;
		List<Item> gifts = null;
		
		// With an index, for example execute(10), nothing is cleared and the load starts at 10.
		if(params.length > 0)
			index = params[0];
		else {
			DAOFactory.getItemDAO(mContext).deleteAll();
			int maxGifts = CatalogController.countAllGifts(mContext, mContext.getString(R.string.LOYALTYAVENUE));
			ObrorixUtil.setPreferences(mContext, "MAX_GIFTS", ""+maxGifts);
		}
		
		gifts = CatalogController.getAllGifts(mContext, mContext.getString(R.string.LOYALTYAVENUE), true, index, coreSize);
		
		return gifts;
	}

	@Override
	protected void onPostExecute(List<Item> result) {
		super.onPostExecute(result);
		this.mListener.processGetAllGifts(result);
	}
}
