/*
 * Immutable value with no setters: the upper-case region code, the display name fixed at creation
 * and a flag resource id. CountryAdapter builds these values and reads them to fill its rows.
 */
package com.obrorix.smartLib.bean;

/**
 * Country shown in the phone number flag spinner. countryCode is the upper-case ISO region that
 * libphonenumber expects ("FR"), flag the drawable id of its flag.
 */
public class Country {

	private String countryCode;
	private String name;
	private int flag;

	public Country(String countryCode, String name, int flag) {
		this.countryCode = countryCode;
		this.name = name;
		this.flag = flag;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getName() {
		return name;
	}

	public int getFlag() {
		return flag;
	}

}
