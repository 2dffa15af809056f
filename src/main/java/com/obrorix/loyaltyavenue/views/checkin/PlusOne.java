/*
 * Shows a "+1" screen built from a JSON string passed as the "infos" intent extra. onCreate parses
 * that string and binds the views, then starts a worker thread running run(). When "idGroup" is
 * set, run() fetches the group, starts loading its image and looks up the connected member's card
 * for that group. It then posts message 0 to the handler, which fills the texts and plays the
 * plus_one animation. The group image arrives separately through processLoadImage.
 */
package com.obrorix.loyaltyavenue.views.checkin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.loyaltyavenue.views.LAActivity;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe Plus One
 * Gère l'affichage du "+1"
 *
 */
public class PlusOne extends LAActivity implements Runnable, LoadImageListener {

	/**
	 * Attributs de classe 
	 */
	private ImageView img = null;
	private TextView descrGroup = null;
	private TextView message = null;
	private ImageView imgGroup = null;
	private TextView tvMemberPoints = null;
	private JSONObject obj = null;
	private Group g = null;
	private FidelityMember fm;
	
	/**
	 * The handler is created while the activity is being constructed, so handleMessage runs on the
	 * main thread, where the views may be updated after run() has set g and fm.
	 */
	private Handler handler = new Handler() {
		@Override	
		public void handleMessage(Message msg) {
			if (msg.what == 0) {							
				// g is set only when "infos" has a non-empty idGroup. Otherwise only the "display"
				// text and the animation are shown. The points need the member's card too.
				if (g != null) {
					descrGroup.setText(g.getDescrGroup());	
					if (fm != null) {
						tvMemberPoints.setText("" + fm.getNbPoint());
					}
				}
				message.setText(obj.optString("display", ""));
				img.setVisibility(ImageView.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.plus_one);
				img.startAnimation(anim);
			}				
		}	
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.plus_one);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String infos = getIntent().getExtras().getString("infos");
		try {
			obj = new JSONObject(infos);
			img = (ImageView) findViewById(R.id.img_plus_one);
			descrGroup = (TextView) findViewById(R.id.descrGroup);
			message = (TextView) findViewById(R.id.message_plus_one);	
			imgGroup = (ImageView) findViewById(R.id.imgCard);
			tvMemberPoints = (TextView) findViewById(R.id.nbPoints);
			// The views are looked up before the thread starts because run() passes imgGroup to
			// LoadImage and the handler writes to the other views.
			Thread t = new Thread(PlusOne.this);
			t.start();
		} catch (JSONException e) {
			Log.e("SMART_LIB", "Erreur de r\u00e9cup\u00e9ration du message suite au RuleRunner");
			finish();
		}		
	}
	
	@Override
	public void run() {
		if (!"".equals(obj.optString("idGroup", ""))) {
			this.g = GroupController.getGroup(PlusOne.this, Integer.valueOf(Integer.parseInt(obj.optString("idGroup"))));
			new LoadImage(PlusOne.this, this, imgGroup).execute(new String[] {g.getImgUrl()});
			// A missing or malformed stored member, or a failed lookup, is swallowed by the empty
			// catch; fm then stays null and the handler shows the group without points.
			try {
				// This local obj shadows the field: it holds the stored "member_connected" JSON,
				// not the check-in data.
				JSONObject obj = new JSONObject(ObrorixUtil.getPreferences(PlusOne.this, "member_connected"));
				ObjectMapper mapper = new ObjectMapper();
				AlphaMember member = mapper.readValue(obj.toString(), AlphaMember.class);
				this.fm = FidelityMemberController.getMemberFromAlpha(PlusOne.this, member, this.g);
			}
			catch (Exception e) {}
		}
		// The message is sent whether or not a group was found, so the display text and the
		// animation always appear.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void processLoadImage(ImageViewDrawable result) {
		// A null result leaves the group image view as it was.
		if (result != null) 
			result.getImage().setImageDrawable(result.getDrawable());
	}
}
