/*
 * Fetches the gift reservations of one alpha member on a background thread and passes them to the
 * listener on the UI thread.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.GetMyGiftsListener;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.controller.CatalogController;

import java.util.List;

public class GetMyGifts extends AsyncTask<AlphaMember, Void, List<FidResa>> {



	private GetMyGiftsListener mListener;
	private Context mContext;

	public GetMyGifts(Context context, GetMyGiftsListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected List<FidResa> doInBackground(AlphaMember... params) {
		List<FidResa> gifts = null;
		AlphaMember am = params[0];
		
		// Uses the same catalog string resource as GetAllGifts, so both tasks query with the same
		// value.
		gifts = CatalogController.getMyGifts(mContext, am, mContext.getString(R.string.LOYALTYAVENUE));
		
		return gifts;
	}

	@Override
	protected void onPostExecute(List<FidResa> result) {
		super.onPostExecute(result);
		mListener.processGetMyGifts(result);
	}
}
