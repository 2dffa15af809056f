/*
 * A horizontal compound widget that pairs a country flag spinner with a phone number field. It
 * uses libphonenumber to parse input against the selected country and show it in international
 * format. The constructor inflates the layout and takes its first two children as the spinner and
 * the field. init then fills the spinner, selects the starting country, formats the initial number
 * and installs a key listener that reformats the text on key events. The getters parse the current
 * text against whatever country is selected when they are called.
 */
package com.obrorix.smartLib.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obrorix.smartLib.R;
import com.obrorix.smartLib.adapter.CountryAdapter;
import com.obrorix.smartLib.bean.Country;
import com.obrorix.smartLib.listener.SpinnerFlagListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneEditText extends LinearLayout {

	/**
	 * Default region used when no code is given, and the fallback when a parsed number has no
	 * region.
	 */
	private String countryCode = "FR";
	private EditText input;
	private Spinner flags;

	public PhoneEditText(Context context, AttributeSet attrs, String mobile, String countryCode) {
		super(context, attrs);

		/** Design of linear layout
		 *   - spinner for country flags
		 *   - edit text for phone number
		 */
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		/** Inflate default components */
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.phone_edit_text, this, true);

		// Relies on the layout's child order, spinner first and edit text second; any other order
		// fails with ClassCastException.
		flags = (Spinner) getChildAt(0);
		input = (EditText) getChildAt(1);

		init(context, mobile, countryCode);
	}

	public PhoneEditText(Context context, AttributeSet attrs) {
		this(context, attrs, null, null);
	}

	public PhoneEditText(Context context) {
		this(context, null);
	}

	public void init(Context context, String mobile, String code) {

		// A null code keeps the previous value, so the first call falls back to "FR".
		countryCode = code == null ? countryCode : code;

		mobile = mobile == null ? "" : mobile;

		/** Setup flag spinner */
		CountryAdapter adapter = new CountryAdapter(context, android.R.layout.simple_spinner_item);
        flags.setAdapter(adapter);
        
        int position = adapter.getPosition(countryCode);
        flags.setSelection(position, true);
		
		/** Change flags when country change */
		SpinnerFlagListener listener = new SpinnerFlagListener(input, flags, adapter.getItems());
		flags.setOnItemSelectedListener(listener);
		
		/** Format phone number */
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			// An empty mobile fails to parse and lands in the catch, which sets empty text, so in
			// that case the hint below is never set.
			Phonenumber.PhoneNumber number = phoneUtil.parse(mobile, countryCode);
			input.setText(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
			input.setHint(phoneUtil.format(phoneUtil.getExampleNumber(countryCode), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
			
			/** Update country spinner */
			position = adapter.getPosition(phoneUtil.getRegionCodeForNumber(number) == null ? countryCode : phoneUtil.getRegionCodeForNumber(number));
	        flags.setSelection(position);
		} catch (NumberParseException e) {
			/** Si le numero saisie n'est pas existant alors on sauvegarde la saisie telle quelle */
			input.setText(mobile);
		}

		/** Override OnKey behavior */
		input.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Runs for both key down and key up, so reformatting can happen twice per key
				// press. Returning false lets the field still handle the key itself.
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				/** Force international formatting and update country spinner if possible */
				try {
					Country c = (Country) flags.getSelectedItem();
					Phonenumber.PhoneNumber number = phoneUtil.parse(input.getText().toString(), c.getCountryCode());
					
					CountryAdapter adapter = (CountryAdapter) flags.getAdapter();
					// When the number has no region, this falls back to the countryCode field
					// rather than to the selected item's code.
					int position = adapter.getPosition(phoneUtil.getRegionCodeForNumber(number) == null ? countryCode : phoneUtil.getRegionCodeForNumber(number));
			        flags.setSelection(position);
					
					// Replacing the text moves the cursor, which is why it is put back at the end
					// afterwards.
					input.setText(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
				} catch (NumberParseException e) {
					//Nothing to do
				}
				/** Replace cursor to end */
				input.setSelection(input.getText().length());
				return false;
			}
		});
	}

	public String getInternationNumber() {
		String mobile = input.getText().toString();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		Country c = (Country) flags.getSelectedItem();
		try {
			Phonenumber.PhoneNumber number = phoneUtil.parse(mobile, c.getCountryCode());
			mobile = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			// Nothing to do
		}
		// Spaces are removed, so "+33 6 12 34 56 78" becomes "+33612345678". Text that cannot be
		// parsed is returned as typed, minus its spaces.
		return mobile.replace(" ", "");
	}
	
	public Phonenumber.PhoneNumber getPhoneNumber() {
		String text = input.getText().toString();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		Country c = (Country) flags.getSelectedItem();
		Phonenumber.PhoneNumber number = null;
		try {
			// The result stays null when the text cannot be parsed for the selected country.
			number = phoneUtil.parse(text, c.getCountryCode());
		} catch (NumberParseException e) {
			// Nothing to do
		}
		return number;
	}
	
	public String getRegion() {
		Country c = (Country) flags.getSelectedItem();
		return c.getCountryCode();
	}
	  
	public void setError(SpannableStringBuilder b) {
		input.setError(b);
	}
	
	/**
	 * Only the two children are toggled; super is not called, so the layout's own enabled state
	 * stays unchanged.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		input.setEnabled(enabled);
		flags.setEnabled(enabled);
	}
}
