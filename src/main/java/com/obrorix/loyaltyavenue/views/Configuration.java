/*
 * Settings screen for the geolocation flag and the app color, both kept in preferences as strings.
 * The checkbox state is saved only when the validate button is pressed. A color from the picker,
 * from the restore link or from the stored value goes through colorChanged, which saves it and
 * repaints the swatch, the button and the action bar together. onResume reapplies the stored color
 * each time the screen returns.
 */
package com.obrorix.loyaltyavenue.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.util.ColorPickerDialog;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.smartLib.util.ObrorixUtil;

public class Configuration extends LAActivity implements ColorPickerDialog.OnColorChangedListener {
	private TextView txtChangeColor;
	private Button btnContinue;
	private ActionBar actionBar;
	private TextView txtRestoreDefaultColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		final CheckBox checkGeoLoc = (CheckBox) findViewById(R.id.checkGeoLoc);
		// The flag is stored as "true" or "false" text and defaults to false when unset.
		Boolean isGeoloc = Boolean.valueOf(ObrorixUtil.getPreferences(this, "IS_GEOLOC", Boolean.FALSE.toString()));
		checkGeoLoc.setChecked(isGeoloc);

		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setText(getString(R.string.mot_validate));
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Boolean isGeoloc = checkGeoLoc.isChecked();
				ObrorixUtil.setPreferences(Configuration.this, "IS_GEOLOC", isGeoloc.toString());
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		txtChangeColor = (TextView) findViewById(R.id.txtChangeColor); 
		txtChangeColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The picker opens on the swatch's current background color, so that background
				// must be a ColorDrawable for the cast to work.
				new ColorPickerDialog(Configuration.this, Configuration.this, ((ColorDrawable) txtChangeColor.getBackground()).getColor()).show();
			}
		});
		txtRestoreDefaultColor = (TextView) findViewById(R.id.txtRestoreDefaultColor);
		txtRestoreDefaultColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Restoring goes through colorChanged like a picked color, so the resource default
				// is also saved to preferences.
				colorChanged(getResources().getColor(R.color.APP_COLOR));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		String strColor = ObrorixUtil.getPreferences(this, Constants.APP_COLOR);
		if (!ObrorixUtil.isEmpty(strColor)) {
			// The color is stored as a signed decimal int; for example, opaque red 0xFFFF0000 is
			// saved as "-65536" and parseInt reads it back unchanged.
			colorChanged(Integer.parseInt(strColor));
		}

	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void colorChanged(int color) {
		ObrorixUtil.setPreferences(this, Constants.APP_COLOR, String.valueOf(color));
		txtChangeColor.setBackgroundColor(color);
		// SRC_ATOP tints the button's existing background drawable while keeping its shape and
		// transparency.
		btnContinue.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
		// Switching the title off and on again makes the action bar refresh after its background
		// is replaced.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
	}
}
