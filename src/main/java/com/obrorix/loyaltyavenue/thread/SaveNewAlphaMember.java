/*
 * Saves an account member and makes sure it has a fidelity member in the app's own group, then
 * reports a status code and the member to the listener. The code is 0 on success and -1 when the
 * save answers ERROR or a JSON error occurs. It is -2 when a new account's pseudo is refused by
 * checkLogin, and -3 without network.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.SaveNewAlphaMemberListener;
import com.obrorix.loyaltyavenue.util.PasswordEncoder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.CoreConstants;
import com.obrorix.smartLib.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveNewAlphaMember extends AsyncTask<AlphaMember, Void, Integer>{
	
	private Context mContext;
	private SaveNewAlphaMemberListener mListener;
	/**
	 * Unboxed by the check in doInBackground, so it must not be null.
	 */
	private Boolean isNew;
	private AlphaMember member;

	public SaveNewAlphaMember(Context context, SaveNewAlphaMemberListener listener, Boolean isNew){
		mContext = context;
		mListener = listener;
		this.isNew = isNew;
	}

	@Override
	protected Integer doInBackground(AlphaMember... params) {
		member = params[0];	
		Integer msg = 0;
		if (NetworkUtil.isNetworkAvailable(mContext)){
			if (!isNew || AlphaMemberController.checkLogin(mContext, member.getPseudo())){
				ObrorixApiReturn result = AlphaMemberController.save(mContext, member);
				// Any reply code other than ERROR counts as success, a null code included.
				if (!"ERROR".equals(result.getCode())){		
					try {
						ObrorixUtil.apiInitialization(mContext, member.getPseudo(), member.getPass(), "YOUR_API_KEY", CoreConstants.DEFAULT_LOGIN, CoreConstants.DEFAULT_PASS);
						// A member saved without an id is reloaded by pseudo and encoded password,
						// so the listener then receives the server's copy instead of the one
						// passed in.
						if (member.getId() == null){
							member = AlphaMemberController.get(mContext, member.getPseudo(), PasswordEncoder.convert(member.getPass()));
						}
						JSONObject group = new JSONObject();							
						group.put("codeGroup", mContext.getString(R.string.LOYALTYAVENUE));
						FidelityMember fm = FidelityMemberController.getMemberFromAlpha(mContext, member, group);
						// With no fidelity member yet, the group is looked up by its code, and a
						// new fidelity member is built from the account and saved. That save's
						// reply does not change the status code.
						if (fm == null){
							Group g = new Group();
							g.setCodeGroup(mContext.getString(R.string.LOYALTYAVENUE));
							g = GroupController.getGroup(mContext, g);
							fm = FidelityMemberController.newInstanceFromAlphaMembre(member, g);
							FidelityMemberController.save(mContext, fm);	
						}		
					} catch (JSONException e) {
						Log.e("SMART_LIB", e.getMessage(), e);
						msg = -1;
					}
				}else msg = -1;
			} else msg = -2;
		} else msg = -3;
		return msg;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		mListener.processSaveNewAlpha(result, member);
	}
}
