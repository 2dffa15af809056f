/*
 * Fixed credentials that ObrorixUtil.apiInitialization's four-argument form stores as the default
 * login and password.
 */
package com.obrorix.smartLib.util;

public class CoreConstants {
	/**
	 * Default API account, sent by ObrorixApiBuilder while no member is logged in. Neither value
	 * may hold ':' or ';', the separators of "APIKEY;LOGIN:PASSWORD".
	 */
	public static final String DEFAULT_LOGIN = "mobileapp";
	public static final String DEFAULT_PASS = "mobileapp2013";
}
