/*
 * Static helpers shared by the library: emptiness tests, string preferences in the default
 * SharedPreferences, storage of the API credentials, URL overrides, date conversion in both
 * directions, a User-Agent text and notifications. The preferences are shared state:
 * apiInitialization and setPreferences write keys that loadUrlWithPref and other readers read
 * back. All notifications share one channel and a static counter that numbers them.
 */
package com.obrorix.smartLib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObrorixUtil {

	/** Display pattern of the app's dates, e.g. "31/12/2013". */
	private static final String DATE_PATTERN = "dd/MM/yyyy";
	private static final String CHANNEL_ID = "SMART_LIB";
	/**
	 * Incremented after each notify. The clickable form reads it first as the PendingIntent
	 * request code, so a notification and its intent share the same number.
	 */
	private static int notificationId = 0;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/** null, "" and an empty collection are empty; any other object is not. */
	public static boolean isEmpty(Object o) {
		// Dispatches on the runtime type because overloads are chosen at compile time; an Object
		// holding "" would otherwise only be checked for null.
		if(o instanceof String) {
			return isEmpty((String) o);
		}
		if(o instanceof Collection) {
			return isEmpty((Collection<?>) o);
		}
		return o == null;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** "" when the key is absent. */
	public static String getPreferences(Context context, String key) {
		return getPreferences(context, key, "");
	}

	/** defValue when the key is absent; a stored "" is returned as it is. */
	public static String getPreferences(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void setPreferences(Context context, String key, String value) {
		// apply writes to disk in the background but updates the in-memory values at once, so a
		// getPreferences call right after sees the new value.
		prefs(context).edit().putString(key, value).apply();
	}

	public static void removePreference(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	/** Same as the 6-argument form with the CoreConstants default account. */
	public static void apiInitialization(Context context, String login, String password, String apikey) {
		apiInitialization(context, login, password, apikey, CoreConstants.DEFAULT_LOGIN, CoreConstants.DEFAULT_PASS);
	}

	/**
	 * Stores the credentials that ObrorixApiBuilder reads back. An empty login or password removes
	 * both user keys instead, so that the default account is sent: "APIKEY;LOGIN:PASSWORD" cannot
	 * be split with an empty part.
	 */
	public static void apiInitialization(Context context, String login, String password, String apikey,
			String defaultLogin, String defaultPassword) {
		setPreferences(context, "apikey", apikey);
		setPreferences(context, "default_apikey", apikey);
		setPreferences(context, "default_login", defaultLogin);
		setPreferences(context, "default_password", defaultPassword);
		// Either part being empty is enough: a login with an empty password removes both keys
		// rather than storing half a pair.
		if(isEmpty(login) || isEmpty(password)) {
			removePreference(context, "login");
			removePreference(context, "password");
		}
		else {
			setPreferences(context, "login", login);
			setPreferences(context, "password", password);
		}
	}

	/**
	 * The default URL with its scheme and host[:port] replaced by the preferences "scheme" and
	 * "serverurl" when they are set; path and query are kept.
	 * E.g. "https://asp.api.example/apiv1/webapi.do" with "http" and "localhost:8080" gives
	 * "http://localhost:8080/apiv1/webapi.do".
	 */
	public static String loadUrlWithPref(Context context, String defaultUrl) {
		// Group 1 is the scheme, group 2 the authority up to the first '/', '?' or '#', and group
		// 3 everything after. DOTALL lets group 3 span line breaks.
		Matcher m = Pattern.compile("^(\\w+)://([^/?#]*)(.*)$", Pattern.DOTALL).matcher(defaultUrl);
		if(!m.matches()) {
			return defaultUrl;
		}
		String scheme = getPreferences(context, "scheme");
		String server = getPreferences(context, "serverurl");
		// Each part is replaced on its own: with only "serverurl" set to "localhost:8080", the
		// default scheme is kept.
		return (isEmpty(scheme) ? m.group(1) : scheme) + "://" + (isEmpty(server) ? m.group(2) : server) + m.group(3);
	}

	public static String formatDate(Date date) {
		return formatDate(date, DATE_PATTERN);
	}

	public static Date formatDate(String date) {
		return formatDate(date, DATE_PATTERN);
	}

	/** null for a null date. */
	public static String formatDate(Date date, String pattern) {
		// A new SimpleDateFormat on each call, because one instance cannot be shared across
		// threads; Locale.US keeps digits and month names the same whatever the device language.
		return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** null for a null or unparsable text. */
	public static Date formatDate(String date, String pattern) {
		if(date == null) {
			return null;
		}
		try {
			// parse is lenient by default and needs only a matching prefix, so trailing characters
			// are ignored and an out-of-range day rolls into the next month instead of failing.
			return new SimpleDateFormat(pattern, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getUserAgent(Context context) {
		return context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** Shows a notification whose tap starts the intent. */
	public static void buildClickableNotification(Context context, int icon, String title, String text, Intent intent) {
		Notification.Builder builder = builder(context, icon, title, text);
		builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notify(context, builder);
	}

	public static void buildNotification(Context context, int icon, String title, String text) {
		notify(context, builder(context, icon, title, text));
	}

	private static Notification.Builder builder(Context context, int icon, String title, String text) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creates the channel, named after the app's label, on first use; Android 8 and later need
		// a channel before a notification can be posted.
		if(nm.getNotificationChannel(CHANNEL_ID) == null) {
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
		}
		return new Notification.Builder(context, CHANNEL_ID).setSmallIcon(icon).setContentTitle(title)
				.setContentText(text).setAutoCancel(true);
	}

	/** Each notification gets its own id (and request code), so none replaces an earlier one. */
	private static void notify(Context context, Notification.Builder builder) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Post-increment, so the first notification gets id 0 and the next 1. The count lasts for
		// the life of the process, since the counter is static and not stored.
		nm.notify(notificationId++, builder.build());
	}
}
