/*
 * Saves a fidelity member to take a group's card for an account member, then passes the server's
 * reply to the listener on the UI thread. Before saving, it looks up any fidelity member already
 * linked to the account in that group.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.listener.TakeCardListener;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.FidelityMemberController;

public class TakeCard extends AsyncTask<FidelityMember, Void, ObrorixApiReturn>{
	
	private Context mContext;
	private AlphaMember mAlpha;
	private Group mGroup;
	

	public TakeCard(Context context, TakeCardListener listener, AlphaMember alpha, Group group) {
		mContext = context;
		mListener = listener;
		mAlpha = alpha;
		mGroup = group;
	}
	
	private TakeCardListener mListener;

	@Override
	protected ObrorixApiReturn doInBackground(FidelityMember... params) {
		FidelityMember fm = params[0];
		//Check si l'alpha est preenregistré
		FidelityMember temp = FidelityMemberController.getMemberFromAlpha(mContext, mAlpha, mGroup);
		// An existing inactive entry (actif "0") is reactivated: fm is marked "1" and given that
		// entry's id. An active or absent entry leaves fm unchanged.
		if (temp != null && "0".equals(temp.getActif())){
			fm.setActif("1");
			fm.setId(temp.getId());
		}
		return FidelityMemberController.save(mContext, fm);		
	}

	@Override
	protected void onPostExecute(ObrorixApiReturn result) {
		super.onPostExecute(result);
		mListener.processTakeCard(result);
	}

}
