/*
 * Screen showing the app name and the version name read from the package manager, with one centred
 * TextView as its whole content.
 */
package com.obrorix.loyaltyavenue.views;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;

/**
 * Shows the app's name and version, built in code.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays empty when the package lookup fails, so the text then ends with "Version " and
		// nothing after it.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Log.e("LOYALTY_AVENUE", e.getMessage(), e);
		}
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(getString(R.string.app_name) + "\nVersion " + version);
		setContentView(text);
	}
}
