/*
 * Resolves the fidelity member for the given alpha member on a background thread and delivers it
 * to the listener on the UI thread. It uses the Group passed to execute, or falls back to the JSON
 * group given at construction when that Group is null.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.listener.GetFidelityMemberListener;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.FidelityMemberController;

import org.json.JSONObject;

public class GetFidelityMember extends AsyncTask<Group, Void, FidelityMember> {



	private GetFidelityMemberListener mListener;
	private Context mContext;
	private AlphaMember mAlpha;
	private JSONObject jsonGroup;

	/**
	 * Leaves the JSON group null; a null Group passed to execute then hands null to the JSON
	 * overload.
	 */
	public GetFidelityMember(Context context, GetFidelityMemberListener listener, AlphaMember alphaMember) {
		this(context, listener, alphaMember, null);
	}
	
	public GetFidelityMember(Context context, GetFidelityMemberListener listener, AlphaMember alphaMember, JSONObject jsonObject) {
		this.mContext = context;
		this.mListener = listener;
		this.mAlpha = alphaMember;
		this.jsonGroup = jsonObject;
	}

	@Override
	protected FidelityMember doInBackground(Group... params) {
		FidelityMember fidMember = null;
		// Exactly one argument is expected; it may be null, and null selects the JSON overload.
		Group g = params[0];
		
		if(g == null)
			fidMember = FidelityMemberController.getMemberFromAlpha(mContext, mAlpha, jsonGroup);
		else
			fidMember = FidelityMemberController.getMemberFromAlpha(mContext, mAlpha, g);
		
		return fidMember;
	}

	@Override
	protected void onPostExecute(FidelityMember result) {
		super.onPostExecute(result);
		mListener.processGetFidelityMember(result);
	}
}
