// Stand-in for the device's SIM Alliance Open Mobile API, for running the app off-device.
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HexFormat;

/**
 * Connects on the main looper after the constructor returns. Its one reader holds a secure element
 * only while a card is inserted with {@link #insertCard}.
 */
public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	// The cardlet on the inserted card, read and written by Channel; identifier is null when no
	// card is inserted.
	static byte[] identifier;
	static byte[] optins;
	static String shopCode;
	static String shopSid;

	private boolean connected = false;

	/**
	 * The context is ignored and no service is bound, unlike the real API; the callback is only
	 * posted to the main looper.
	 */
	public SEService(Context context, CallBack callBack) {
		new Handler(Looper.getMainLooper()).post(() -> {
			connected = true;
			callBack.serviceConnected(this);
		});
	}

	/**
	 * Inserts a card holding the cardlet. The identifier is given as the hex digits the app reads
	 * (an even count); a null opt-in is stored as 0xFF (unknown); a null shop code or SID is absent.
	 */
	public static void insertCard(String identifier, Boolean telOptin, Boolean emailOptin, Boolean mailOptin,
			String shopCode, String shopSid) {
		SEService.identifier = HexFormat.of().parseHex(identifier);
		SEService.optins = new byte[] { optin(telOptin), optin(emailOptin), optin(mailOptin) };
		SEService.shopCode = shopCode;
		SEService.shopSid = shopSid;
	}

	public static void removeCard() {
		identifier = null;
	}

	private static byte optin(Boolean value) {
		return value == null ? (byte) 0xFF : (byte) (value ? 1 : 0);
	}

	public boolean isConnected() {
		return connected;
	}

	public Reader[] getReaders() {
		return new Reader[] { new Reader() };
	}

	/**
	 * Only clears the flag, whereas the real shutdown also closes every session and channel.
	 */
	public void shutdown() {
		connected = false;
	}
}
