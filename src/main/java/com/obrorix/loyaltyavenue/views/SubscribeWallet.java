/*
 * Lets the connected member subscribe to a store group's loyalty card. onCreate reads the member
 * from preferences and resolves the group from a campaign extra "c" or a group extra "g". It then
 * shows the member's details beside the form labels. The register button builds a FidelityMember
 * from the member and the two opt-in boxes and hands it to TakeCard, which reports back through
 * processTakeCard. That callback marks the group as favorite on success, posts a notification that
 * opens the store screen, and returns the campaign to the caller.
 */
package com.obrorix.loyaltyavenue.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.TakeCardListener;
import com.obrorix.loyaltyavenue.thread.TakeCard;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Implements TakeCardListener so the background TakeCard task can deliver its result to
 * processTakeCard on this activity.
 */
public class SubscribeWallet extends LAActivity implements TakeCardListener {
	private Context context;
	/**
	 * Campaign passed by the caller under "c"; it is null when the caller passed only a group.
	 */
	private Campaign c;
	/**
	 * Group being subscribed to, taken from the "g" extra, from the campaign, or from the local
	 * groups DAO.
	 */
	private Group g;
	private AlphaMember alpha;
	
	private ProgressDialog progress;
	
	/**
	 * Made visible when a subscription request starts and not hidden again, since the activity
	 * finishes when the result arrives.
	 */
	private LinearLayout layoutProgress;
	private CheckBox checkEmail;
	private CheckBox checkMobile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe_wallet_and_reserve);
		context = this;
		
		Button btnRegister = (Button) findViewById(R.id.btnReserve);
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The connected member is stored as JSON in the "member_connected" preference. If
			// parsing fails, there is no member to subscribe and the screen closes as cancelled.
			this.alpha = mapper.readValue(ObrorixUtil.getPreferences(this, "member_connected"), AlphaMember.class);
		} catch (Exception e) {
			finish();
			return;
		}
		
		// Récupère l'offre courante qui a été passé lors de l'appel de l'activité
		this.c = (Campaign) getIntent().getSerializableExtra("c");
		// Without a campaign, the caller must supply the group directly. Otherwise the campaign's
		// embedded group is preferred, and the DAO lookup by the campaign's group id is the
		// fallback.
		if (this.c == null) {
			this.g = (Group) getIntent().getSerializableExtra("g");
		} else {
			if (this.c.getGroup() != null) {
				this.g = this.c.getGroup();
			} else {
				this.g = DAOFactory.getGroupsDAO(context).find(this.c.getIdGroup());
			}
		}
		
		this.layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		TextView text = (TextView) findViewById(R.id.textSubscribe);
		text.setText(R.string.textSubscribeDeal);
		TextView tvName = (TextView) findViewById(R.id.tvSubName);
		TextView tvFirstname = (TextView) findViewById(R.id.tvSubFirstname);
		TextView tvEmail = (TextView) findViewById(R.id.tvSubEmail);
		TextView tvMobile = (TextView) findViewById(R.id.tvSubMobile);
		this.checkEmail = (CheckBox) findViewById(R.id.checkEmail);
		this.checkMobile = (CheckBox) findViewById(R.id.checkMobile);
		
		// Name and first name are appended in parentheses after the label text only when they are
		// not empty strings.
		if (!"".equals(this.alpha.getName())) {
			tvName.setText(tvName.getText()+" ( "+this.alpha.getName()+" )");
		}
		if (!"".equals(this.alpha.getFirstname())) {
			tvFirstname.setText(tvFirstname.getText()+" ( "+this.alpha.getFirstname()+" )");
		}
		// With no email there is nothing to send offers to, so the email opt-in box is unchecked
		// and locked. The mobile box below follows the same rule.
		if (!ObrorixUtil.isEmpty(this.alpha.getEmail())) {
			tvEmail.setText(tvEmail.getText()+" ( "+this.alpha.getEmail()+" )");
		} else {
			checkEmail.setChecked(Boolean.FALSE);
			checkEmail.setEnabled(Boolean.FALSE);
		}
		if (!ObrorixUtil.isEmpty(this.alpha.getMobile())) {
			tvMobile.setText(tvMobile.getText()+" ( "+this.alpha.getMobile()+" )");
		} else {
			checkMobile.setChecked(Boolean.FALSE);
			checkMobile.setEnabled(Boolean.FALSE);
		}
		
		
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Falls back to the campaign's group id when no group object could be resolved.
				Integer groupId = g != null ? g.getId() : c.getIdGroup();
				// A group already recorded as favorite counts as subscribed, so the click does
				// nothing for it.
				if (!GroupController.isFavorite(context, groupId)) {
					layoutProgress.setVisibility(View.VISIBLE);
					FidelityMember fm = new FidelityMember();
					// The member id is held as a string and must parse as an integer here.
					fm.setIdAlpha(Integer.parseInt(alpha.getId()));
					fm.setSrc("LAM");
					fm.setActif("1");
					fm.setGroup(g);
					fm.setPseudo(alpha.getPseudo());
					fm.setPass(alpha.getPass());
					fm.setName(alpha.getName());
					fm.setFirstname(alpha.getFirstname());
					if (!ObrorixUtil.isEmpty(alpha.getEmail())) {
						fm.setEmail(alpha.getEmail());
					}
					// The opt-ins are set only when their boxes are checked. Unchecked boxes leave
					// the bean's own defaults.
					if (checkEmail.isChecked()) {
						fm.setEmailoptin(Boolean.TRUE);
					}
					if (!ObrorixUtil.isEmpty(alpha.getMobile())) {
						fm.setMobile(alpha.getMobile());
					}
					if (checkMobile.isChecked()) {
						fm.setSmsoptin(Boolean.TRUE);
					}
	    			// Runs the subscription off the UI thread. The outcome comes back through
	    			// processTakeCard.
	    			new TakeCard(context, SubscribeWallet.this, alpha, g).execute(fm);
				}
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void processTakeCard(ObrorixApiReturn result) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		
		// A result code other than OK or ERROR keeps RESULT_OK with an empty notification text.
		int resultCode = RESULT_OK;
		String text = "";
		if ("OK".equals(result.getCode())) {
			text = getString(R.string.LA_card_wellAdded, g.getDescrGroup());
			// Records the favorite both in the stored favorites and on the group object that the
			// notification intent carries.
			GroupController.setFavorite(context, g.getId());
			g.setFavorite(1);
		} else if ("ERROR".equals(result.getCode())) {
			text = "Erreur de souscription !";
			resultCode = RESULT_CANCELED;
		}
		
		// The notification is posted for every outcome. Tapping it opens the store screen for this
		// group.
		Intent notifIntent = new Intent(this, FragmentStoreMain.class);
		Bundle extras = new Bundle();
		extras.putSerializable("group", g);
		notifIntent.putExtras(extras);
		ObrorixUtil.buildClickableNotification(context, R.drawable.icon, getString(R.string.app_name), text, notifIntent);
		
		// The campaign is returned under "c" so the caller knows which offer was handled. It is
		// null when only a group was passed in.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("c", c);
		setResult(resultCode, resultIntent);
		finish();
	}
}
