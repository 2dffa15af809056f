/*
 * Saves the account member to the server, then copies its personal details onto the fidelity
 * member of the app's own group. The member field is written in doInBackground and read in
 * onPostExecute. The listener therefore gets both objects, or a cleared member when the account
 * save is skipped or refused.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.SaveAlphaAndMemberListener;
import com.obrorix.loyaltyavenue.util.PasswordEncoder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveAlphaAndMember extends AsyncTask<AlphaMember, Void, FidelityMember> {
	
	private Context mContext;
	private SaveAlphaAndMemberListener mListener;
	/**
	 * When true, the save goes ahead only if checkLogin accepts the pseudo. The two-argument
	 * constructor leaves it false.
	 */
	private boolean needToCheck = false;
	private AlphaMember member;

	public SaveAlphaAndMember(Context context, SaveAlphaAndMemberListener listener){
		this(context, listener, false);
	}
	
	public SaveAlphaAndMember(Context context, SaveAlphaAndMemberListener listener, boolean needToCheck){
		mContext = context;
		mListener = listener;
		this.needToCheck = needToCheck;
	}

	@Override
	protected FidelityMember doInBackground(AlphaMember... params) {
		member = params[0];		
		if (!needToCheck || AlphaMemberController.checkLogin(mContext, member.getPseudo())){
			//Save alphaMember
			String url = ObrorixUtil.loadUrlWithPref(mContext, "https://api.service.example/apiv1/webapi.do");
			String apikey = ObrorixUtil.getPreferences(mContext, "apikey", "YOUR_API_KEY");
			String login = member.getPseudo();			
			String password = PasswordEncoder.convert(member.getOldPassword());
			// The header has the form apikey;login:password, built from the encoded old password.
			// For example, key "k", pseudo "bob" and encoded password "p" give "k;bob:p".
			// String.valueOf turns a null key into "null".
			String basicAuth = new StringBuilder(String.valueOf(apikey)).append(";").append(login).append(":").append(password).toString();
			if ("OK".equals(AlphaMemberController.save(mContext,basicAuth,member,url).getCode())){
				// After a successful save, the API session is reinitialized with the encoded new
				// password from getPass, not the old one used in the header.
				ObrorixUtil.apiInitialization(mContext, member.getPseudo(), PasswordEncoder.convert(member.getPass()), "YOUR_API_KEY");
				JSONObject group = new JSONObject();
				try {
					group.put("codeGroup", mContext.getString(R.string.LOYALTYAVENUE));
					FidelityMember fm = FidelityMemberController.getMemberFromAlpha(mContext, member, group);
					if (fm != null){
						fm.setGender(member.getGender());
						fm.setName(member.getName());	
						fm.setFirstname(member.getFirstname());
						fm.setEmail(member.getEmail());
						fm.setMobile(member.getMobile());
						// Address lines are copied only when the member has an address, and an
						// address is created on the fidelity member if it lacks one.
						if (member.getAddress() != null){
							if (fm.getAddress() == null){
								fm.setAddress(new Address());
							}
							fm.getAddress().setLine1(member.getAddress().getLine1());
							fm.getAddress().setLine2(member.getAddress().getLine2());
							fm.getAddress().setTown(member.getAddress().getTown());
							fm.getAddress().setZip(member.getAddress().getZip());
						}
						ObrorixApiReturn api = FidelityMemberController.save(mContext, fm);
						// A newly created fidelity member takes the id returned by the server, so
						// the returned object carries it.
						if (fm.getId() == null && !ObrorixUtil.isEmpty(api.getId())){
							fm.setId(api.getId());
						}
					}
					// Can return null when the group has no fidelity member. In that case, and on
					// a JSON error, the member field stays set.
					return fm;
				} catch (JSONException e) {
					return null;
				}
			}
		}
		member = null;
		return null;
	}

	@Override
	protected void onPostExecute(FidelityMember result) {
		super.onPostExecute(result);
		mListener.processSaveAlphaAndMember(member, result);
	}
	
	

}
