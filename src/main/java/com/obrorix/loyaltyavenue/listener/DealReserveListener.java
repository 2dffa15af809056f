/*
 * Reserves a deal for the connected member and updates the deal screen. On a click, a favorite
 * group reserves at once, a non-favorite opens SubscribeWallet for a result, and a null answer
 * does nothing. doReserve hides the reserve layout, rebuilds the member from the JSON stored under
 * member_connected and starts a thread on this object. run resolves the group and fidelity member,
 * saves a sent record and raises the deal's sent count, then posts code 0 or -1 with a text. The
 * handler then either updates counters, notifies and reopens the store screen, or restores the
 * button and shows a toast.
 */
package com.obrorix.loyaltyavenue.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.SubscribeWallet;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.DealsController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DecimalFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

public class DealReserveListener implements OnClickListener, Runnable{

	/**
	 * Set by run and read by the handler when it fills the store screen extras.
	 */
	private Group group;
	private Context context;
	private Fragment fragment;
	private Campaign campaign;
	private TextView nbRestant;
	private TextView nbResa;
	private LinearLayout layoutReserve;
	/**
	 * Set by doReserve before the thread starts, then read by run.
	 */
	private AlphaMember member;
	
	public DealReserveListener(Fragment fragment, Campaign campaign, 
			TextView nbRestant, TextView nbResa, LinearLayout layoutReserve) {
		this.context = fragment.getActivity();
		this.fragment = fragment;
		this.campaign = campaign;
		this.nbRestant = nbRestant;
		this.nbResa = nbResa;
		this.layoutReserve = layoutReserve;
	}
	@Override
	public void onClick(View v) {
		Boolean isFavorite = GroupController.isFavorite(this.context, this.campaign.getIdGroup()); 
		if (Boolean.TRUE.equals(isFavorite)) {
			doReserve();
		} else if (isFavorite != null) {
			Intent intent = new Intent(this.context, SubscribeWallet.class);
			intent.putExtra("c", this.campaign);
			Log.d("SMART_LIB", "startforresult");
			// Started from the fragment so that fragment's onActivityResult receives the request
			// code.
			this.fragment.startActivityForResult(intent, Constants.ACTIVITY_RESULT_SUBSCRIBE);
		}
		
	}
	
	public void doReserve() {
		this.layoutReserve.setVisibility(View.GONE);
		Log.d("SMART_LIB", "doReserve!");
		
		JSONObject obj;
		try {
			// The stored string is parsed by org.json, turned back into text and mapped by
			// Jackson. Any parse or mapping failure is only logged, and no thread starts.
			obj = new JSONObject(ObrorixUtil.getPreferences(context, "member_connected"));
			ObjectMapper mapper = new ObjectMapper();
			this.member = mapper.readValue(obj.toString(), AlphaMember.class);
			
			Thread t = new Thread(this);
			t.start();
		} catch (JSONException e) {
			Log.e("SMART_LIB", "JSONException - " + e.getMessage(), e);
		} catch (JsonParseException e) {
			Log.e("SMART_LIB", "JsonParseException - " + e.getMessage(), e);
		} catch (JsonMappingException e) {
			Log.e("SMART_LIB", "JsonMappingException - " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e("SMART_LIB", "IOException - " + e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		// Obtained with the handler as target; each path below sends it exactly once.
		Message msg = Message.obtain(handler);
		String text;
		group = GroupController.getGroup(context, this.campaign.getIdGroup());
		FidelityMember fm = FidelityMemberController.getMemberFromAlpha(context, this.member, group);
		// If no fidelity member is found, the handler shows an error.
		if (fm == null) {
			msg.what = -1;
			msg.obj = context.getString(R.string.LA_error);
			msg.sendToTarget();
		} else {
			try {
				// These objects are changed in place. The handler later puts this same campaign
				// into its intents without its group.
				fm.setGroup(null);
				fm.setAddress(null);
				group.setAddress(null);
				this.campaign.setGroup(null);
				ObrorixApiReturn apiReturn = SentController.save(context, fm, group, this.campaign);
				// Any code other than ERROR, compared ignoring case, counts as success.
				if (apiReturn != null && !"ERROR".equalsIgnoreCase(apiReturn.getCode())) {
					// The count is raised locally and the deal saved, so the handler can show the
					// new totals.
					this.campaign.setNbSent(this.campaign.getNbSent() + 1);
					DealsController.saveDeal(context, this.campaign);
					text = context.getString(R.string.LA_dealReserved) + " \"" + this.campaign.getDescr() + "\"";
					msg.what = 0;
				} else {
					text = apiReturn.getMessage();		
					msg.what = -1;
				}

			} catch (Exception e) {
				// Any exception in the save steps ends here with a fixed message and code -1.
				text = "Erreur de création du sent.";
				msg.what = -1;
			}
			msg.obj = text;
			msg.sendToTarget();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String text = (String) msg.obj;
			if (msg.what == 0) {
				String nbRestants = "";
				// A maximum of zero means no limit and is shown with the locale's infinity symbol.
				if (campaign.getNbMaxSent() == 0) {
					DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					nbRestants = symbols.getInfinity();
				} else {
					int restants = campaign.getNbMaxSent() - campaign.getNbSent();
					// Clamped at zero, e.g. a maximum of 5 with 7 sent shows 0 rather than -2.
					if (restants < 0) {
						restants = 0;
					}
					nbRestants = restants + "";
				}
				nbRestant.setText(nbRestants);
				nbResa.setText(campaign.getNbSent() + "");
				// After success the layout stays hidden, and it is also made disabled and
				// unclickable.
				layoutReserve.setEnabled(false);
				layoutReserve.setClickable(false);
				
				
				FragmentStoreMain.isDirty = true;
				
				// The same group and deal extras go to the notification intent and to the screen
				// started now. The current activity then finishes. If the user has already left it,
				// only the notification is shown.
				Intent notifIntent = new Intent(context, FragmentStoreMain.class);
				Bundle b = new Bundle();
				b.putSerializable("group", group);
				b.putSerializable("deal", campaign);
				notifIntent.putExtras(b);
				ObrorixUtil.buildClickableNotification(context, R.drawable.icon, context.getString(R.string.app_name), text, notifIntent);
				
				Intent intent = new Intent(context, FragmentStoreMain.class);
				intent.putExtra("group", group);
				intent.putExtra("deal", campaign);
				if (fragment.getActivity() != null) {
					fragment.getActivity().startActivity(intent);
					fragment.getActivity().finish();
				}
			} else if (msg.what == -1) {
				// The reserve button, hidden by doReserve, comes back so the user can retry.
				layoutReserve.setVisibility(View.VISIBLE);
				Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	};
}
