/*
 * Hands the check-in display text to the system share chooser as plain text, then closes itself
 * whether or not the JSON could be read.
 */
package com.obrorix.loyaltyavenue.views.checkin;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.views.LAActivity;

import org.json.JSONObject;

public class Facebook extends LAActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        String infos = this.getIntent().getExtras().getString("infos");
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        
		try {
			JSONObject obj = new JSONObject(infos);
			String msg = obj.optString("display", "");
			intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, msg);
		    
		    startActivity(Intent.createChooser(intent, getString(R.string.mot_share)));
		} catch (Exception e) {
			 
		}
		
        // Finishing right after starting the chooser removes this screen, which has no content
        // view, from the back stack.
        finish();
    }
}
