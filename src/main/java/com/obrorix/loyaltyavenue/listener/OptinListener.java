/*
 * Toggles a member's SMS, email or mail opt-in from a tap on a CheckedTextView and saves the
 * change. onClick matches the view's text against the three strings, keeps the old value, flips
 * the member's flag and the checkbox, and hands the member to SaveFidelityMember with this object
 * as callback. processSaveMember then stores the member JSON and, after a one-second timer,
 * signals MyHandler to write the opt-ins to the SIM cardlet. On failure it restores the old value
 * instead. checkedText, optinText and old carry state from the tap to these callbacks.
 */
package com.obrorix.loyaltyavenue.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.obrorix.android.sim.SimCardletAccess;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.thread.SaveFidelityMember;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;

public class OptinListener implements View.OnClickListener, SaveMemberListener {

	private Context context;

	private FidelityMember fm;

	private CheckedTextView checkedText;

	private String optinText;

	/**
	 * Holds the optin value from before the toggle, restored on the checkbox and the member if
	 * saving fails.
	 */
	private Boolean old = null;

	private SimCardletAccess sim;

	public OptinListener(Context context, FidelityMember fm) {
		this.context = context;
		this.fm = fm;
	}

	public void onClick(View v) {
		checkedText = (CheckedTextView) v;
		Boolean hasError = Boolean.FALSE;
		String errorMessage = "";
		// SMS and email need a mobile number or email address first. If it is missing, a toast is
		// shown and both the flag and the checkbox stay unchanged.
		if (context.getResources().getString(R.string.mot_sms).equals(checkedText.getText())) {
			old = fm.getSmsoptin();
			if (ObrorixUtil.isEmpty(fm.getMobile())) {
				hasError = Boolean.TRUE;
				errorMessage = context.getString(R.string.errorNoMobile);
			}
			else {	
				fm.setSmsoptin(fm.getSmsoptin() ? Boolean.FALSE : Boolean.TRUE);
			}			
		}
		else if (context.getResources().getString(R.string.mot_email).equals(checkedText.getText())) {
			old = fm.getEmailoptin();
			if (ObrorixUtil.isEmpty(fm.getEmail())) {
				hasError = Boolean.TRUE;
				errorMessage = context.getString(R.string.errorNoEmail);
			}
			else {
				fm.setEmailoptin(fm.getEmailoptin() ? Boolean.FALSE : Boolean.TRUE);
			}				
		}
		else if (context.getResources().getString(R.string.mot_mail).equals(checkedText.getText())) {
			old = fm.getMailoptin();
			fm.setMailoptin(fm.getMailoptin() ? Boolean.FALSE : Boolean.TRUE);
		}
		optinText = checkedText.getText().toString();
		if (hasError) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
		else {
			// The checkbox is toggled before the save result is known, so the failure path has to
			// set it back.
			checkedText.toggle();
			SaveFidelityMember saveFidMember = new SaveFidelityMember(context, this);
			saveFidMember.execute(fm);
		}
		
	}

	@Override
	public void processSaveMember(ObrorixApiReturn result) {
		if ("OK".equals(result.getCode())) {
			ObrorixUtil.setPreferences(context, "member_la_connected", fm.toJSON());
			final MyHandler handler = new MyHandler(this);
			sim = SimCardletAccess.getInstance(context, handler);
			Thread timer = new Thread() {
				public void run() {
					try {
						// Attente de prise
						// de connexion
						Thread.sleep(1000);
						handler.sendEmptyMessage(1);
					} catch (InterruptedException e) {
						Log.e("SMART_LIB", e.getMessage(), e);					
					}
				}
			};
			timer.start();
		}
		else {
			Toast.makeText(context, "Erreur de modification de l'optin \"" + optinText + "\"", Toast.LENGTH_SHORT).show();
			// old is the value from before the flip, so this undoes the earlier toggle.
			checkedText.setChecked(old);
			// The member's optin goes back too, so the next tap saves what the checkbox shows.
			if (context.getString(R.string.mot_sms).equals(optinText)) {
				fm.setSmsoptin(old);
			}
			else if (context.getString(R.string.mot_email).equals(optinText)) {
				fm.setEmailoptin(old);
			}
			else {
				fm.setMailoptin(old);
			}
		}		
	}
	
	/**
	 * For what 1, it writes the member's current mail, email and SMS opt-ins to the cardlet when
	 * obj holds a SimCardletAccess with a cardlet id; otherwise it closes the access. For what -1,
	 * it shows the error toast and restores only the checkbox, not the member flag. It reads the
	 * owner's fields, so it must run after onClick has set them.
	 */
	static class MyHandler extends Handler {
		
		private OptinListener mOwner;
		
		public MyHandler(OptinListener owner) {
			this.mOwner = owner; 
		}
		
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (ObrorixUtil.isEmpty(msg.obj)) {
					mOwner.sim.closeSimAccess();
				}
				else {
					SimCardletAccess sim = (SimCardletAccess) msg.obj;
					String uid = sim.getCardletID();
					if (ObrorixUtil.isEmpty(uid)) {
						Toast.makeText(mOwner.context, mOwner.context.getString(R.string.errorNoCardlet), Toast.LENGTH_SHORT).show();							
					}
					else {						
						//Modification optin
						sim.saveNewOptins(mOwner.fm.getMailoptin(), mOwner.fm.getEmailoptin(), mOwner.fm.getSmsoptin());
						sim.closeSimAccess();	 
					}
				}						
			}
			else if (msg.what == -1) {
				Toast.makeText(mOwner.context, "Erreur de modification de l'optin \"" + mOwner.optinText + "\"", Toast.LENGTH_SHORT).show();
				mOwner.checkedText.setChecked(mOwner.old);
			}
		};
	}
}
