/*
 * Looks up a single member on a background thread and reports an integer status plus the member to
 * the listener on the UI thread. The lookup uses login and password when both are given, otherwise
 * uid. The status is 0 on success, -3 with no network, -2 when the lookup does not return exactly
 * one member, and -1 when an exception is thrown inside the try.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.loyaltyavenue.listener.ConnectAlphaListener;
import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.List;

/**
 * Thread de Connexion d'un Alpha Membre
 */
public class ConnectAlpha extends AsyncTask<String, Void, Integer> {

	private ConnectAlphaListener mListener;
	private Context mContext;
	/**
	 * Set only on success; it stays null for every negative status.
	 */
	private AlphaMember member;

	public ConnectAlpha(Context context, ConnectAlphaListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected Integer doInBackground(String... params) {
		Integer result = 0;
		// Expects three parameters in the order login, password, uid; passing fewer throws here,
		// outside the try.
		String login =  params[0];
		String password = params[1];
		String uid =  params[2];
		// Built before the try, so anything this constructor throws is not turned into -1.
		ObrorixApiBuilder<AlphaMember> api = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, this.mContext, true);

		try {
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				result = -3;
			}
			else {
				// Login and password take precedence over uid; when all three are empty, proceed
				// runs with no parameter added.
				if (!ObrorixUtil.isEmpty(login) && !ObrorixUtil.isEmpty(password)) {
					api.addParam("pseudo", login)
					.addParam("pass_converterClass_com.obrorix.api.filter.MobilePasswordDecoder", password);
				} else if (!ObrorixUtil.isEmpty(uid)) {
					api.addParam("uid", uid);
				}
				List<AlphaMember> members = api.proceed();
				// Zero matches and several matches both give -2, for example a list of size 2.
				if (members != null && members.size() == 1) {
					Log.d("SMART_LIB", "Member connected login=" + login + "; or uid=" + uid);
					member = members.get(0);
				} else {
					Log.d("SMART_LIB", "Unable to find member." + (members==null?"Fm null":"fm:"+members.size()));
					result = -2;
				}
			}
		}
		catch (Exception e) {
			Log.w("SMART_LIB", String.valueOf(e.getMessage()));
			result = -1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		this.mListener.processConnect(result, member);
	}
}
