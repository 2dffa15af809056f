/*
 * Saves the first fidelity member passed to execute in the background and hands the server's reply
 * to the listener on the UI thread. It ends in the same processSaveMember callback as
 * SaveAlphaMember.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.listener.SaveMemberListener;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.FidelityMemberController;

public class SaveFidelityMember extends AsyncTask<FidelityMember, Void, ObrorixApiReturn> {
	
	private Context mContext;
	private SaveMemberListener mListener;

	public SaveFidelityMember(Context context, SaveMemberListener listener){
		mContext = context;
		mListener = listener;
	}

	@Override
	protected ObrorixApiReturn doInBackground(FidelityMember... params) {
		FidelityMember fm = params[0];
		return FidelityMemberController.save(mContext, fm);
	}

	@Override
	protected void onPostExecute(ObrorixApiReturn result) {
		super.onPostExecute(result);
		mListener.processSaveMember(result);
	}	
	
}
