/*
 * Fallback screen for a check-in response or a stored coupon. It shows the message and the group's
 * sales description, taken from the "infos" JSON when present and otherwise from the Sent object
 * in the "coupon" extra. On the Sent path it also shows the end date formatted as dd/MM/yyyy. Any
 * exception is logged and closes the screen.
 */
package com.obrorix.loyaltyavenue.views.checkin;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.views.LAActivity;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONObject;

public class Default extends LAActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.default_anim);
        String infos = this.getIntent().getExtras().getString("infos");
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        try {
        	TextView message = (TextView) findViewById(R.id.message_coupon);
        	TextView descrGroup = (TextView) findViewById(R.id.descrGroup);
		    // Without infos, the stored-coupon path is taken. Any exception there, such as a
		    // missing coupon extra, is caught below.
		    if (infos != null) {
        		JSONObject obj = new JSONObject(infos);
		    	message.setText(obj.optString("display", ""));
		    	
		    	if (!"".equals(obj.optString("idGroup", ""))) {
		    		Group g = GroupController.getGroup(this, Integer.valueOf(Integer.parseInt(obj.getString("idGroup"))));
		    		descrGroup.setText(g.getSalesDescr());
		    	}
        	} else {
        		Sent s = (Sent) this.getIntent().getSerializableExtra("coupon");
        		message.setText(s.getMessage());
        		if (s.getGroup() != null) {
        			descrGroup.setText(s.getGroup().getSalesDescr());
        		} else {
        			Group g = GroupController.getGroup(this, s.getIdGroup());
    				descrGroup.setText(g.getSalesDescr());
        		}
        		TextView dateUntil = (TextView) findViewById(R.id.couponDateUntil);
        		// The label and the date are joined directly, so any spacing has to come from the
        		// label text.
        		dateUntil.setText(getString(R.string.dateUntil)+ObrorixUtil.formatDate(s.getEndDate(), "dd/MM/yyyy"));
        	}
        } catch (Exception e) {
        	Log.e ("SMART_LIB", "Erreur de récupération du message suite au RuleRunner ou de récupération d'un coupon existant");
        	finish();
        }
    }
}
