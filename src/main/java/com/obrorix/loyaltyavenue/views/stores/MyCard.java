/*
 * A fragment that shows the connected member's loyalty card for one group, or a subscribe form
 * when the member has no active card there. onCreateView reads the member from the stored
 * preferences and the group from the activity intent, then reload starts GetFidelityMember. Its
 * callback either keeps the card in fm and starts GetMemberSent, or builds the form. The sent list
 * triggers loadInfo, which fills the coupon grid and starts LoadGroupCardImage, and that callback,
 * processResult, draws the card from fm's counters. Subscribing runs TakeCard, whose callback
 * marks the group favorite and restarts the store screen.
 */
package com.obrorix.loyaltyavenue.views.stores;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.SentsAdapter;
import com.obrorix.loyaltyavenue.adapter.StampAdapter;
import com.obrorix.loyaltyavenue.listener.GetFidelityMemberListener;
import com.obrorix.loyaltyavenue.listener.GetMemberSentListener;
import com.obrorix.loyaltyavenue.listener.ListViewSentsListener;
import com.obrorix.loyaltyavenue.listener.LoadGroupCardImageListener;
import com.obrorix.loyaltyavenue.listener.TakeCardListener;
import com.obrorix.loyaltyavenue.thread.GetFidelityMember;
import com.obrorix.loyaltyavenue.thread.GetMemberSent;
import com.obrorix.loyaltyavenue.thread.LoadGroupCardImage;
import com.obrorix.loyaltyavenue.thread.TakeCard;
import com.obrorix.loyaltyavenue.views.LAFragment;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidProgramRule;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.common.Card;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyCard extends LAFragment implements LoadGroupCardImageListener,TakeCardListener,GetFidelityMemberListener,GetMemberSentListener {

	private FragmentActivity mActivity;
	/**
	 * Card returned by GetFidelityMember; null until processGetFidelityMember accepts an active
	 * one, and reload reuses it instead of asking the server again.
	 */
	private FidelityMember fm = null;
	private AlphaMember member = null;
	private Group g = null;
	private GridView lv = null;
	private LinearLayout mainMyCard;
	private LinearLayout layoutInclude = null;
	private ProgressBar pbLoadSents;
	private ProgressBar pbLoadCard;
	private RelativeLayout mainCard;
	private ImageView cardBackground;
	private ImageView cardLogo;
	private TextView cardDescription;
	private Bitmap cardStamp;
	private GridView gridStamp;
	private Button btnRegister;
	private RelativeLayout layoutPoints;
	private TextView nbPoints;
	private View pointsSeparator;
	private TextView maxPoints;
	private View v = null;
	private TextView empty;
	/**
	 * Coupon list delivered by GetMemberSent and handed to SentsAdapter in loadInfo; null until
	 * that callback runs.
	 */
	private List<Sent> sents = null;


	/**
	 * Builds the fragment with num saved under the "num" key of its arguments bundle.
	 */
	static MyCard newInstance(int num) {
		MyCard f = new MyCard();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		try {
			mActivity = getActivity();
			v = inflater.inflate(R.layout.mycard, container, false);
			mainMyCard = (LinearLayout) v.findViewById(R.id.mainMyCard);

			lv = (GridView) v.findViewById(R.id.lvMyDeals);

			pbLoadSents = (ProgressBar)v.findViewById(R.id.pbLoadSents);
			pbLoadCard = (ProgressBar)v.findViewById(R.id.pbLoadCard);
			mainCard = (RelativeLayout)v.findViewById(R.id.mainCard);
			cardBackground = (ImageView)v.findViewById(R.id.card_background);
			cardLogo = (ImageView)v.findViewById(R.id.card_logo);
			cardDescription = (TextView)v.findViewById(R.id.card_description);
			gridStamp = (GridView)v.findViewById(R.id.gridStamp);
			layoutPoints = (RelativeLayout)v.findViewById(R.id.layoutPoints);
			nbPoints = (TextView)v.findViewById(R.id.nbPoints);
			pointsSeparator = v.findViewById(R.id.pointsSeparator);
			maxPoints = (TextView)v.findViewById(R.id.maxPoints);
			empty = (TextView) v.findViewById(android.R.id.empty);
			layoutInclude = (LinearLayout)v.findViewById(R.id.include_subscribe);

			// The member is the JSON kept in the "member_connected" preference, mapped by Jackson;
			// a missing or malformed value throws, and the catch below only logs it, returning the
			// view as far as it got.
			JSONObject obj = new JSONObject(ObrorixUtil.getPreferences(mActivity,"member_connected"));
			ObjectMapper mapper = new ObjectMapper();
			member = mapper.readValue(obj.toString(), AlphaMember.class);

			// The group comes from the hosting activity's "group" extra; reload and every callback
			// read g without a null check.
			g = (Group)mActivity.getIntent().getSerializableExtra("group");

			// Without a network, only the no-connection include stays visible and no request
			// starts; the local layoutInclude hides the field, hence this.layoutInclude on the
			// next line.
			if (!NetworkUtil.isNetworkAvailable (mActivity)) {
				LinearLayout layoutInclude = (LinearLayout)v.findViewById(R.id.include_no_connection);
				layoutInclude.setVisibility(View.VISIBLE);
				this.layoutInclude.setVisibility(View.GONE);
				mainMyCard.setVisibility(View.GONE);
			}else{
				reload();
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", "MyCard : "+e.getMessage());
		}
		return v;
	}

	/**
	 * Called from reload when fm is already known, or after GetMemberSent; the card image result
	 * comes back in processResult, and the empty view shows when the coupon list has no items.
	 */
	private void loadInfo(){
		new LoadGroupCardImage(mActivity,this).execute(g);
		SentsAdapter adapter = new SentsAdapter(mActivity, R.layout.sent_item, sents);
		if(pbLoadSents != null){
			pbLoadSents.setVisibility(View.GONE);	
		}
		lv.setAdapter(adapter);
		lv.setEmptyView(empty);
	}

	/**
	 * Fills the subscribe form: each label gets the member's value appended in parentheses, and an
	 * opt-in box is unchecked and disabled when the member has no email or mobile, so no opt-in
	 * can be sent without that contact.
	 */
	private void loadReserveCard(){
		btnRegister = (Button)v.findViewById(R.id.btnReserve);
		TextView textSubscribe = (TextView)v.findViewById(R.id.textSubscribe);
		textSubscribe.setText(R.string.textSubscribeDeal);

		TextView tvName = (TextView)v.findViewById(R.id.tvSubName);
		TextView tvFirstname = (TextView)v.findViewById(R.id.tvSubFirstname);

		TextView tvEmail = (TextView)v.findViewById(R.id.tvSubEmail);
		TextView tvMobile = (TextView)v.findViewById(R.id.tvSubMobile);

		final CheckBox checkEmail = (CheckBox)v.findViewById(R.id.checkEmail);
		final CheckBox checkMobile = (CheckBox)v.findViewById(R.id.checkMobile);

		if(!"".equals(member.getName())){
			tvName.setText(tvName.getText() + " ( " + member.getName() +" )");
		}
		if(!"".equals(member.getFirstname())){
			tvFirstname.setText(tvFirstname.getText() + " ( " + member.getFirstname() +" )");
		}
		if(!ObrorixUtil.isEmpty(member.getEmail())){
			tvEmail.setText(tvEmail.getText() + " ( " + member.getEmail() +" )");
		}else{
			checkEmail.setChecked(Boolean.FALSE);
			checkEmail.setEnabled(Boolean.FALSE);
		}
		if(!ObrorixUtil.isEmpty(member.getMobile())){
			tvMobile.setText(tvMobile.getText() + " ( " + member.getMobile() +" )");
		}else{
			checkMobile.setChecked(Boolean.FALSE);
			checkMobile.setEnabled(Boolean.FALSE);
		}

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled while TakeCard runs, so a second tap cannot send a
				// second request; processTakeCard enables it again only on failure. If the group
				// is already a favorite, nothing is sent.
				btnRegister.setEnabled(false);
				if(!GroupController.isFavorite(mActivity,g.getId())){
					FidelityMember fm = new FidelityMember();
					fm.setIdAlpha(Integer.parseInt(member.getId()));
					fm.setSrc("LAM");
					fm.setActif("1");
					fm.setGroup(g);
					fm.setPseudo(member.getPseudo());
					fm.setPass(member.getPass());
					fm.setName(member.getName());
					fm.setFirstname(member.getFirstname());
					if(!ObrorixUtil.isEmpty(member.getEmail())){
						fm.setEmail(member.getEmail());
					}
					if(checkEmail.isChecked()){
						fm.setEmailoptin(Boolean.TRUE);
					}
					if(!ObrorixUtil.isEmpty(member.getMobile())){
						fm.setMobile(member.getMobile());
					}
					if(checkMobile.isChecked()){
						fm.setSmsoptin(Boolean.TRUE);
					}
					// The group is marked favorite before the answer arrives; processTakeCard sets
					// it back to 0 when the server refuses.
					g.setFavorite(1);
					new TakeCard(mActivity,MyCard.this,member,g).execute(fm);
				}
			}
		});

		Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
		btnCancel.setVisibility(View.INVISIBLE);
	}

	/**
	 * A stored favorite shows the card area at once and fetches or reuses fm; otherwise the form
	 * shows, but the server is still asked, because processGetFidelityMember can swap in the card
	 * if an active one exists.
	 */
	@Override
	public void reload() {
		if(GroupController.isFavorite(mActivity, g.getId())){
			mainMyCard.setVisibility(View.VISIBLE);
			layoutInclude.setVisibility(View.GONE);
			lv.setOnItemClickListener(new ListViewSentsListener(mActivity,lv));

			if(fm == null){
				new GetFidelityMember(mActivity,this,member).execute(g);
			}else{
				loadInfo();
			}
		}else{
			layoutInclude.setVisibility(View.VISIBLE);
			mainMyCard.setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
			pbLoadSents.setVisibility(View.GONE);
			pbLoadCard.setVisibility(View.GONE);
			new GetFidelityMember(mActivity,this,member).execute(g);
		}
	}

	@Override
	public void processResult(Card obj) {
		if(pbLoadCard != null){
			pbLoadCard.setVisibility(View.GONE);	
		}
		// LoadGroupCardImage gives null when the card cannot be built, e.g. an image the server
		// no longer has: the card stays hidden and the coupons still show.
		if(obj == null){
			return;
		}
		cardBackground.setImageBitmap(obj.getBackground());
		cardLogo.setImageBitmap(obj.getLogo());
		cardStamp = obj.getStamp();
		cardDescription.setText(obj.getDescription());

		// The stamp count and tags pick one of four layouts below, all of which read fm, so
		// processResult must not run before fm is set.
		Integer nbStamp = obj.getNbStamps();
		String tags = obj.getTags();

		// Groups whose tags contain the template id show only the credit count, in large type,
		// with no stamps or maximum.
		if(!ObrorixUtil.isEmpty(tags) && tags.contains(FidProgramRule.TEMPLATE_CAGN_ID)){
			gridStamp.setVisibility(View.GONE);
			layoutPoints.setVisibility(View.VISIBLE);
			maxPoints.setVisibility(View.GONE);
			pointsSeparator.setVisibility(View.GONE);
			nbPoints.setVisibility(View.VISIBLE);
			nbPoints.setText(""+fm.getNbCredit());
			nbPoints.setTextSize(TypedValue.COMPLEX_UNIT_SP,45);
			
		}else if(nbStamp != null && nbStamp > 0 && nbStamp <= 20 && (nbStamp % 5) == 0){
			gridStamp.setVisibility(View.VISIBLE);
			layoutPoints.setVisibility(View.GONE);
			List<Integer> nbStamps = new ArrayList<>();
			for(int i =0;i<nbStamp;i++){
				nbStamps.add(i+1);
			}
			try {
				StampAdapter adapter = new StampAdapter(mActivity,R.layout.stamp_item,nbStamps,fm.getNbPoint(),cardStamp);
				gridStamp.setAdapter(adapter);
			} catch (Exception e) {
				Log.e("SMART_LIB", "MyCard new StampAdapter "+e.getMessage(),e);
			}
		}else if(nbStamp != null && nbStamp > 0){
			gridStamp.setVisibility(View.GONE);
			layoutPoints.setVisibility(View.VISIBLE);
			nbPoints.setText(fm.getNbPoint()+" "+mActivity.getResources().getString(R.string.pts));
			maxPoints.setText(nbStamp+"");
		}else{
			gridStamp.setVisibility(View.GONE);
			layoutPoints.setVisibility(View.VISIBLE);
			maxPoints.setVisibility(View.GONE);
			pointsSeparator.setVisibility(View.GONE);
			nbPoints.setVisibility(View.VISIBLE);
			nbPoints.setText(fm.getNbPoint()+" "+mActivity.getString(R.string.pts));
			nbPoints.setTextSize(TypedValue.COMPLEX_UNIT_SP,45);
		}
		mainCard.setVisibility(View.VISIBLE);
	}

	@Override
	public void processGetFidelityMember(FidelityMember result) {
		// A null result, or one whose actif is "0", leads to the subscribe form.
		if(result != null && !"0".equals(result.getActif())){
			fm = result;
			// The server's card counts even when the group is not a stored favorite: the card
			// shows in place of the subscribe form.
			mainMyCard.setVisibility(View.VISIBLE);
			layoutInclude.setVisibility(View.GONE);
			lv.setOnItemClickListener(new ListViewSentsListener(mActivity,lv));
			new GetMemberSent(mActivity,this).execute(fm);
		}else{
			loadReserveCard();
		}
	}

	@Override
	public void processGetMemberSent(List<Sent> result) {
		this.sents = result;
		loadInfo();
	}

	@Override
	public void processTakeCard(ObrorixApiReturn result) {
		// On "OK" the group is stored as a favorite, a notification that reopens the store screen
		// for this group is posted, isDirty is set, and the current activity is replaced by a
		// fresh store screen.
		if("OK".equals(result.getCode())){
			String msg = mActivity.getString(R.string.LA_card_wellAdded, g.getDescrGroup());
			GroupController.setFavorite(mActivity, g.getId());
			Intent notifIntent = new Intent(mActivity,FragmentStoreMain.class);
			notifIntent.putExtra("group",g);
			ObrorixUtil.buildClickableNotification(mActivity, R.drawable.icon, mActivity.getString(R.string.app_name), msg, notifIntent);
			FragmentStoreMain.isDirty = Boolean.TRUE;
			Intent intent = new Intent(mActivity,FragmentStoreMain.class);
			intent.putExtra("group",g);
			mActivity.startActivity(intent);
			mActivity.finish();

		}else{
			String msg = "Erreur de souscription !";
			ObrorixUtil.buildNotification(mActivity, R.drawable.icon, mActivity.getString(R.string.app_name), msg);
			// The card is not taken: the group is not a favorite and the user may try again.
			g.setFavorite(0);
			btnRegister.setEnabled(true);
		}
	}
}
