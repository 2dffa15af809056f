/*
 * Saves an account member in the background once checkLogin accepts its pseudo, then passes the
 * server's reply to the listener on the UI thread.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.listener.SaveMemberListener;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.controller.AlphaMemberController;

public class SaveAlphaMember extends AsyncTask<AlphaMember, Void, ObrorixApiReturn>{
	
	private Context mContext;
	private SaveMemberListener mListener;

	public SaveAlphaMember(Context context, SaveMemberListener listener){
		mContext = context;
		mListener = listener;
	}

	@Override
	protected ObrorixApiReturn doInBackground(AlphaMember... params) {
		AlphaMember am = params[0];
		// A refused pseudo returns null without saving, so the listener sees null for that case.
		if (!AlphaMemberController.checkLogin(mContext, am.getPseudo())){
			return null;
		}
		return AlphaMemberController.save(mContext,am);
	}

	@Override
	protected void onPostExecute(ObrorixApiReturn result) {
		super.onPostExecute(result);
		mListener.processSaveMember(result);
	}	
}
