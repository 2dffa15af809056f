/*
 * Adapter backing a country spinner. The list is built once, in the public constructor, by
 * reflection over the drawables; it is handed to ArrayAdapter and also kept in items for lookups
 * by region code. getView and getDropDownView reuse the parent's TextView row and fill in the name
 * and flag.
 */
package com.obrorix.smartLib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrorix.smartLib.R;
import com.obrorix.smartLib.bean.Country;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Countries of the phone number flag spinner: one per flag of R.drawable (named by lower-case ISO
 * code) whose region libphonenumber supports, sorted by name. Each row shows the flag and the
 * country name in the default locale.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

	private List<Country> items;

	public CountryAdapter(Context context, int resource) {
		this(context, resource, loadCountries());
	}

	private CountryAdapter(Context context, int resource, List<Country> items) {
		super(context, resource, items);
		this.items = items;
	}

	private static List<Country> loadCountries() {
		Set<String> regions = PhoneNumberUtil.getInstance().getSupportedRegions();
		List<Country> countries = new ArrayList<Country>();
		for(Field f : R.drawable.class.getFields()) {
			// Drawable names are lower case, so upper-casing them with Locale.US matches the
			// region codes, turning "fr" into "FR". A locale-dependent upper-case could turn 'i'
			// into a dotted capital under a Turkish locale. Drawables whose names match no region
			// are skipped.
			String code = f.getName().toUpperCase(Locale.US);
			if(regions.contains(code)) {
				try {
					// The name comes from the device's default locale at load time; f.getInt(null)
					// reads the static resource id.
					countries.add(new Country(code, new Locale("", code).getDisplayCountry(), f.getInt(null)));
				} catch (IllegalAccessException e) {
					// public static fields: not reached
				}
			}
		}
		// The Collator follows the default locale's rules, so accented names such as "Équateur"
		// sort among the E names instead of after Z.
		final Collator collator = Collator.getInstance();
		countries.sort(Comparator.comparing(Country::getName, collator));
		return countries;
	}

	/** Position of the country with this upper-case ISO region code, -1 when absent. */
	public int getPosition(String regionCode) {
		// Linear scan with a case-sensitive equals, so the code must be upper case: "fr" returns
		// -1.
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).getCountryCode().equals(regionCode)) {
				return i;
			}
		}
		return -1;
	}

	/** The countries in the adapter's order. */
	public List<Country> getItems() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, super.getDropDownView(position, convertView, parent));
	}

	private View bind(int position, View view) {
		Country c = getItem(position);
		TextView text = (TextView) view;
		text.setText(c.getName());
		text.setCompoundDrawablesWithIntrinsicBounds(c.getFlag(), 0, 0, 0);
		return view;
	}
}
