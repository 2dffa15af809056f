/*
 * Holds app-wide constants: server addresses, a log tag, storage folder names, preference keys, a
 * list page size and request codes that activities pass to startActivityForResult so
 * onActivityResult can tell which screen answered. Everything is static and final, so this class
 * is only a namespace.
 */
package com.obrorix.loyaltyavenue.util;

public class Constants {
	public static final String OBRORIX_URI = "http://www.vendor.example";
	public static final String CLAT = "CLAT";
	public static final String CLONG = "CLONG";
	public static final String LOG_TAG = "LOYALTY_AVENUE";
	public static final String CARD_VIEW_URI = "/loyaltyoperator/CardView.do?idGroup=GGG&idAlpha=AAA";
	public static final int LIST_ROW_COUNT = 10;
	public static final String SAVED_FOLDER = ".loyaltyavenue";
	/**
	 * Derived from SAVED_FOLDER, so it resolves to ".loyaltyavenue/img/", a relative path with a
	 * trailing slash ready for a file name.
	 */
	public static final String SAVED_IMAGE_FOLDER = SAVED_FOLDER + "/img/";
	public static final String SAVED_QRCODE = "qrcode";
	public static final String FIRST_LAUNCH = "FIRST_LAUNCH";
	/**
	 * Preference key under which Configuration stores the chosen color as a decimal int string.
	 */
	public static final String APP_COLOR = "APP_COLOR";

	public static final String MAX_DEALS = "MAX_DEALS";
	public static final String MAX_GIFTS = "MAX_GIFTS";
	public static final String MAX_GROUPS = "MAX_GROUPS";

	public static final String HELP_URI = "http://asp.vendor.example/la/mobile/nativeApp/help.jsp?rootCodeGroup=LOYALTYAVENUE&os=Android";

	//Values for ActivityResult
	public static final int ACTIVITY_RESULT_SUBSCRIBE = 11;
	/**
	 * Each request code is distinct so results can be matched. Checkin uses the subscribe code
	 * both for the subscription screen and for the store screen it opens.
	 */
	public static final int ACTIVITY_RESULT_CONNECT = 12;
	public static final int ACTIVITY_RESULT_GEOLOC = 13;
	public static final int ACTIVITY_RESULT_REGISTER = 15;
	public static final int ACTIVITY_RESULT_TAKECARD = 16;
	public static final int ACTIVITY_RESULT_SHOW_STORE = 17;
	public static final int ACTIVITY_RESULT_SCAN = 18;
	public static final int ACTIVITY_RESULT_INSTALL_SCAN = 19;
	public static final int ACTIVITY_RESULT_RESERVE_GIFT = 20;
}
