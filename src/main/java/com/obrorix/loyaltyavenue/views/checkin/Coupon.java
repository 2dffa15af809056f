/*
 * Shows a coupon, either from a check-in response or from a coupon already received. With an
 * "infos" extra, it reads the display text, group id and optional image component from the JSON.
 * Without that extra, it reads a Sent object from the "coupon" extra and fills in the message,
 * condition, validity date and deal value from its campaign. Both paths then load the image
 * through LoadImage, which calls back processLoadImage, and set up a share button that sends the
 * displayed message as plain text. Any exception while filling the screen is logged and closes it.
 */
package com.obrorix.loyaltyavenue.views.checkin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.loyaltyavenue.util.CampaignUtil;
import com.obrorix.loyaltyavenue.views.LAActivity;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Date;

import org.json.JSONObject;

public class Coupon extends LAActivity implements LoadImageListener {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.coupon);
        // infos is null when the screen is opened for a stored coupon, which selects the second
        // branch below.
        String infos = this.getIntent().getExtras().getString("infos");
        
        ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
        try {
        	String imageUrl = "";
        	final TextView message = (TextView) findViewById(R.id.txtDealBrief);
        	TextView descrGroup = (TextView) findViewById(R.id.descrGroup);
        	ImageView imgShare = (ImageView) findViewById(R.id.ic_share);
        	
		    if (infos != null) {
        		JSONObject obj = new JSONObject(infos);
		    	message.setText(obj.optString("display", ""));
		    	
		    	// The group's sales description is shown only when idGroup is present and not
		    	// empty.
		    	if (!"".equals(obj.optString("idGroup", ""))) {
		    		descrGroup.setText(GroupController.getGroup(this, Integer.valueOf(Integer.parseInt(obj.getString("idGroup")))).getSalesDescr());
		    	}
		    	// The image URL comes from the optional component object. Without that object,
		    	// imageUrl stays empty.
		    	if (obj.optJSONObject("component") != null) {
			    	JSONObject component = obj.optJSONObject("component");
			    	imageUrl = component.getString("image");
			    	component.getString("descr");
			    }
        	} else {
        		Sent s = (Sent) this.getIntent().getSerializableExtra("coupon");
        		Campaign c = s.getCampaign();
        		
        		String fullText = c.getShortTextContent();
        		// shortTextContent may mark its main text with <p>…</p> and its condition with
        		// <c>…</c>. For "<p>Free coffee</p><c>Today only</c>", the message starts 3
        		// characters after <p>, giving "Free coffee", and the condition is "Today only".
        		// Without a <p> pair the whole text is shown, and a null text falls back to the
        		// campaign description.
        		String textP = fullText;
        		if (textP == null) {
        			textP = c.getDescr();
        		} else if (textP.contains("<p>") && textP.contains("</p>")) {
        			// Si l'objet shortTextContent contient des paragraphes
        			textP = textP.substring(textP.indexOf("<p>")+3, textP.indexOf("</p>"));
        		}
        		
        		String textC = fullText;
        		if (textC != null && textC.contains("<c>") && textC.contains("</c>")) {
        			// Si l'objet shortTextContent contient un texte de condition
        			textC = textC.substring(textC.indexOf("<c>")+3, textC.indexOf("</c>"));
        		} else {
        			// With no condition markers, or no text at all, the condition stays empty.
        			textC = "";
        		}
        		
        		message.setText(textP);
        		TextView condition = (TextView) findViewById(R.id.txtDealCondition);
        		condition.setText(textC);
        		
        		// Prefers the group embedded in the coupon and otherwise looks it up by the
        		// coupon's group id.
        		if (s.getGroup() != null) {
        			descrGroup.setText(s.getGroup().getSalesDescr());
        		} else {
        			Group g = GroupController.getGroup(this, s.getIdGroup());
    				descrGroup.setText(g.getSalesDescr());
        		}
        		
        		TextView dateUntil = (TextView) findViewById(R.id.couponDateUntil);
        		// A missing end date hides the line. A future end date is shown as the formatted
        		// validity date, and a past one as an expired notice in red.
        		if (s.getEndDate() == null) {
        			dateUntil.setVisibility(View.GONE);
        		} else {
        			if (new Date().before(s.getEndDate())) {
        				dateUntil.setText(getString(R.string.validUntil, ObrorixUtil.formatDate(s.getEndDate())));
        			} else {
        				dateUntil.setText(getString(R.string.expiredCoupon));
        				dateUntil.setTextColor(Color.RED);
        			}
        		}
        		
        		this.findViewById(R.id.layoutDealValue).setVisibility(View.VISIBLE);
        		TextView dealValue = (TextView) findViewById(R.id.txtDealValue);
        		// For the unit "product", only the unit label is shown. Other units are appended
        		// to the value, so value "10" with a unit label of "%" would show "10%".
        		String deal = c.getCouponValue();
        		if ("product".equals(c.getCouponUnit())) {
        			deal = CampaignUtil.getCouponUnits(this, c.getCouponUnit());
        		} else {
    				deal = deal + CampaignUtil.getCouponUnits(this, c.getCouponUnit());
        		}
        		dealValue.setText(deal);
        		
        		imageUrl = c.getImage();
        	}

        	ImageView img = (ImageView) findViewById(R.id.ic_deal);
        	// LoadImage reports back through processLoadImage with the target view and the loaded
        	// drawable.
        	new LoadImage(this, this, img).execute(imageUrl);
        	
        	imgShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					
					// The message is read at click time, so the shared text is whatever the
					// message view shows at that moment.
					share.putExtra(Intent.EXTRA_TEXT, getString(R.string.profitDeal, message.getText(), getString(R.string.app_name)));
					
					startActivity(Intent.createChooser(share, getString(R.string.shareVia)));
					
				} 
			});
        } catch (Exception e) {
        	Log.e ("SMART_LIB", "Erreur de récupération du message suite au RuleRunner ou de récupération d'un coupon existant");
        	finish();
        }
    }

	@Override
	public void processLoadImage(ImageViewDrawable result) {
		// A null result leaves the image view unchanged.
		if (result != null) {
			result.getImage().setImageDrawable(result.getDrawable());
		}
	}

}
