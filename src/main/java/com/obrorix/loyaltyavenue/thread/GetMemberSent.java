/*
 * Fetches the sents of one fidelity member on a background thread through
 * SentController.getMemberSent and hands the list to the listener on the UI thread.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.listener.GetMemberSentListener;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.controller.SentController;

import java.util.List;

public class GetMemberSent extends AsyncTask<FidelityMember, Void, List<Sent>> {

	private GetMemberSentListener mListener;
	private Context mContext;

	public GetMemberSent(Context context, GetMemberSentListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected List<Sent> doInBackground(FidelityMember... params) {
		List<Sent> sents = null;
		// Exactly one member is expected as the execute argument; only the first is used.
		FidelityMember fidMember = params[0];
		
		sents = SentController.getMemberSent(mContext, fidMember);
		
		return sents;
	}

	@Override
	protected void onPostExecute(List<Sent> result) {
		super.onPostExecute(result);
		mListener.processGetMemberSent(result);
	}
}
