/*
 * Holds the server host names shared across the library; array order sets the order in which the
 * hosts are tried.
 */
package com.obrorix.smartLib.util;

public class Constants {
	/**
	 * Hosts tried in turn by ObrorixApiBuilder when the current one times out or refuses the
	 * connection. Each name is put in "https://NAME/apiv1/webapi.do".
	 */
	public static final String[] AVAILABLE_SERVER_NAME = { "asp2.api.example", "asp3.api.example" };
}
