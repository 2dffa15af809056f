/*
 * Detaches the member's fidelity card from a group in the background and resets that group's
 * favorite flag to 0. It then notifies the listener on the UI thread.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.listener.RemoveCardListener;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;

public class RemoveCard extends AsyncTask<Group, Void, Void>{
	
	private Context mContext;
	private RemoveCardListener mListener;

	public RemoveCard(Context context, RemoveCardListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Group... params) {
		// Only the first group is used, and execute must be given at least one, or indexing fails.
		Group g = params[0];
		FidelityMemberController.removeFidMemberToAlphaMember(mContext, g);
		GroupController.setFavorite(mContext, g.getId(), 0);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		mListener.processRemoveCard();
	}
}
