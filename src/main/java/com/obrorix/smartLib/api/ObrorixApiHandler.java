/*
 * Performs the HTTP calls for the builder through a lazily created singleton that sets up HTTPS
 * and the user agent once. Each call splits login and password from the "APIKEY;LOGIN:PASSWORD"
 * string, installs them as the process-wide default Authenticator, and also sends the whole string
 * Base64-encoded in a Basic Authorization header. get returns the raw response body. put and
 * connect parse the ApiReturn object of the answer into an ObrorixApiReturn. Every response is
 * read through getStringFromConnection, which disconnects after reading.
 */
package com.obrorix.smartLib.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.InitObrorixHttps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to query the different API calls.
 * 
 */
public class ObrorixApiHandler {

	/**
	 * Created by the first getInstance call; later calls reuse it and ignore their context.
	 */
	private static ObrorixApiHandler instance;
	/**
	 * Static and set from the context given at first construction; it is sent as User-Agent on
	 * every request.
	 */
	private static String userAgent;
	
	private ObrorixApiHandler(Context context) {
		// Initiate the HTTPS setup
		InitObrorixHttps.initHttps(context);
		userAgent = ObrorixUtil.getUserAgent(context);
	}
	
	public static ObrorixApiHandler getInstance(Context context) {
		if(instance == null) {
			instance = new ObrorixApiHandler(context);
		}
		
		return instance;
	}

	/**
	 * Proceed to the query to the API.
	 * 
	 * @param basicAuth
	 *            Basic authentication info to put in the header
	 * @param obj
	 *            JSONObject to put in the query
	 * @return the response body
	 * @throws IOException
	 */
	public String get(String basicAuth, JSONObject obj) throws IOException, SocketTimeoutException {
		// Posts to the bare host with no path, unlike the full endpoint path the builder passes.
		return get(basicAuth, "https://asp.api.example", obj);
	}

	public String get(String basicAuth, String apiurl, JSONObject obj) throws IOException, SocketTimeoutException {
		return get(basicAuth, apiurl, obj, false);
	}
	
	/**
	 * Proceed to the query to the API.
	 * 
	 * @param basicAuth
	 *            Basic authentication info to put in the header
	 * @param apiurl
	 *            URL of the API to call
	 * @param obj
	 *            JSONObject to put in the query
	 * @param isCount
	 *            Flag if this query is to get the list of items or just to count the number of items
	 * @return the response body
	 * @throws IOException
	 */
	public String get(String basicAuth, String apiurl, JSONObject obj, Boolean isCount) throws IOException, SocketTimeoutException {
		// The auth string must be "key;login:password": "k1;user:pw" gives login "user" and
		// password "pw". A missing ";" or ":" throws ArrayIndexOutOfBoundsException before any
		// request, and a password containing ":" is cut at that colon.
		String login = basicAuth.split(":")[0].split(";")[1];
		String password = basicAuth.split(":")[1];

		// setDefault replaces the authenticator for the whole process, so the credentials of the
		// latest call answer any later authentication challenge.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(login, password.toCharArray());
			}
		});

		HttpURLConnection c = null;
		String toReturn = "";

		try {
			// It's a count
			if(isCount) {
				// A HEAD request carrying the filter in the query string; a HEAD response has no
				// body, so the string read back is empty.
				c = (HttpURLConnection) new URL(apiurl + "?json_data=" + URLEncoder.encode(obj.toString(), "UTF-8")).openConnection();
				c.setUseCaches(false);
				c.setRequestProperty ("User-Agent", userAgent);
				c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
				c.setRequestMethod("HEAD");
				c.connect();
			}
			// Else, this is a simple call
			else {
				c = (HttpURLConnection) new URL(apiurl).openConnection();
				c.setUseCaches(false);
				c.setRequestProperty ("User-Agent", userAgent);
				c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
				c.setDoInput(true);
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.connect();

				// The body is a single form field, with the filter URL-encoded as UTF-8.
				OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream());
				writer.write("json_data=" + URLEncoder.encode(obj.toString(), "UTF-8"));
				writer.close();
			}

			toReturn = getStringFromConnection(c);
		} catch (MalformedURLException e) {
			Log.e("SMART_LIB", "MalformedURLException", e);
		}

		return toReturn;
	}

	public ObrorixApiReturn put(String basicAuth, JSONObject obj) throws IOException, SocketTimeoutException {
		return put(basicAuth, "https://asp.api.example", obj);
	}

	public ObrorixApiReturn put(String basicAuth, String apiurl, JSONObject obj) throws IOException, SocketTimeoutException {
		// Every catch below sets code ERROR and the exception message instead of rethrowing, so
		// network and JSON failures reach the caller as a result, not as an exception.
		ObrorixApiReturn apiReturn = new ObrorixApiReturn();
		
		String login = basicAuth.split(":")[0].split(";")[1];
		String password = basicAuth.split(":")[1];

		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(login, password.toCharArray());
			}
		});

		HttpURLConnection c = null;
		String toReturn = "";

		try {
			c = (HttpURLConnection) new URL(apiurl).openConnection();
			c.setUseCaches(false);
			c.setRequestProperty ("User-Agent", userAgent);
			c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
			c.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			c.setDoInput(true);
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.connect();

			OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream());
			writer.write("json_data=" + URLEncoder.encode(obj.toString(), "UTF-8"));
			writer.close();

			toReturn = getStringFromConnection(c);
			
			JSONObject theReturn = new JSONObject(toReturn);
			// The response must contain an ApiReturn object, or a JSONException gives an ERROR
			// result. Missing fields default to "" and outor to null.
			JSONObject json = theReturn.getJSONObject("ApiReturn");
			
			String message = json.optString("message", "");
			String errorCode = json.optString("errorCode", "");
			String tradMessage = json.optString("errorTrad", "");
			String code = json.optString("code", "");
			String id = json.optString("id", "");
			JSONObject outor = json.optJSONObject("outor");
			apiReturn.setErrorCode(errorCode);
			apiReturn.setTradMessage(tradMessage);
			apiReturn.setMessage(message);
			apiReturn.setCode(code);
			apiReturn.setId(id);
			apiReturn.setOutor(outor);
		} catch (MalformedURLException e) {
			Log.e("SMART_LIB", "MalformedURLException", e);
			apiReturn.setCode("ERROR");
			apiReturn.setMessage(e.getMessage());
		} catch (SocketTimeoutException e) {
			Log.w("SMART_LIB", "API put: Connection timeout");
			apiReturn.setCode("ERROR");
			apiReturn.setMessage(e.getMessage());
		} catch (IOException e) {
			Log.e("SMART_LIB", "IOException", e);
			apiReturn.setCode("ERROR");
			apiReturn.setMessage(e.getMessage());
		} catch (JSONException e) {
			Log.e("SMART_LIB", "JSONException", e);
			apiReturn.setCode("ERROR");
			apiReturn.setMessage(e.getMessage());
		}

		return apiReturn;
	}
	
	public ObrorixApiReturn connect(String basicAuth, String apiurl) throws IOException, SocketTimeoutException {
		ObrorixApiReturn apiReturn = new ObrorixApiReturn();
		
		String login = basicAuth.split(":")[0].split(";")[1];
		String password = basicAuth.split(":")[1];

		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(login, password.toCharArray());
			}
		});

		try {
			HttpURLConnection c = (HttpURLConnection) new URL(apiurl).openConnection();
			c.setUseCaches(false);
			c.setRequestProperty ("User-Agent", userAgent);
			c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
			c.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			c.setDoInput(true);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.connect();

			OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream());
			// A fixed json_header field is sent, and no filter object goes with it.
			writer.write("json_header={action:\"connect\"}");
			writer.close();

			String toReturn = getStringFromConnection(c);
			
			JSONObject theReturn = new JSONObject(toReturn);
			JSONObject json = theReturn.getJSONObject("ApiReturn");
			
			String message = json.optString("message", "");
			String code = json.optString("code", "");
			String id = json.optString("id", "");
			apiReturn.setMessage(message);
			apiReturn.setCode(code);
			apiReturn.setId(id);
		} catch (MalformedURLException e) {
			// These failure paths set only code ERROR, leaving message and id unset.
			Log.e("SMART_LIB", "MalformedURLException", e);
			apiReturn.setCode("ERROR");
		} catch (SocketTimeoutException e) {
			Log.w("SMART_LIB", "API put: Connection timeout");
			apiReturn.setCode("ERROR");
		} catch (IOException e) {
			Log.e("SMART_LIB", "IOException", e);
			apiReturn.setCode("ERROR");
		} catch (JSONException e) {
			Log.e("SMART_LIB", "JSONException", e);
			apiReturn.setCode("ERROR");
		}

		return apiReturn;
	}

	public String getStringFromConnection(HttpURLConnection c)  throws IOException, SocketTimeoutException {
		StringBuilder message = new StringBuilder();
		// For an HTTP error status, getInputStream throws IOException, so error bodies are never
		// read here.
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
		String s;
		while((s = in.readLine()) != null) {
			message.append(s);
			// A newline is appended after each line, so the result ends with "\n"; JSON parsing
			// ignores the trailing whitespace.
			message.append("\n");
		}

		c.disconnect();

		return message.toString();
	}
}
