/*
 * Fetches an HTTP body as text. Both GET helpers open a connection with caching turned off and
 * pass it to getStringFromConnection, which reads every line, adds a newline after each one and
 * then disconnects. The basic-auth variant also sets an Authorization header, and any IOException
 * it meets is logged and returned as null.
 */
package com.obrorix.smartLib.util;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlUtil {

	/**
	 * GET on the url, returning the body.
	 */
	public static String getUrlContent(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setUseCaches(false);
		return getStringFromConnection(c);
	}

	/**
	 * Same as getUrlContent with the header "Authorization: Basic base64(auth)". Any failure is
	 * logged and gives null.
	 */
	public static String getUrlContentWithBasicAuth(String auth, String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setUseCaches(false);
			// NO_WRAP keeps the encoded credentials on one line, because a line break inside a
			// header value would split the header.
			c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
			return getStringFromConnection(c);
		} catch (IOException e) {
			Log.e("SMART_LIB", "IOException", e);
			return null;
		}
	}

	/**
	 * Reads the body as ObrorixApiHandler does: lines joined with "\n", then disconnects.
	 */
	public static String getStringFromConnection(HttpURLConnection c) throws IOException {
		StringBuilder message = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
		String s;
		// A newline is appended after every line, so a body without a final newline gains one, and
		// an empty body gives an empty string.
		while((s = in.readLine()) != null) {
			message.append(s);
			message.append("\n");
		}

		c.disconnect();

		return message.toString();
	}
}
