/*
 * Runs a self check-in started by an NFC tag, an IsoPcdA card-emulation tag or a SIM transaction
 * event. resolveIntent pulls a terminal id (and, for TID tags, the tag uid) out of the intent.
 * launchRule builds the rule request and gets the member id, either from the stored connected
 * member or from the SIM cardlet. run() executes on a worker thread and either calls the rule
 * service or fetches a group from the server. Each outcome comes back as a Message to handler,
 * whose "what" code chooses the next step: an animation screen, a subscription followed by a
 * retry, a store screen, or an error toast and finish.
 */
package com.obrorix.loyaltyavenue.views;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.android.sim.SimCardletAccess;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.nfc.CardEmulation;
import com.obrorix.loyaltyavenue.nfc.TagUtil;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.checkin.Coupon;
import com.obrorix.loyaltyavenue.views.checkin.Default;
import com.obrorix.loyaltyavenue.views.checkin.Facebook;
import com.obrorix.loyaltyavenue.views.checkin.PlusOne;
import com.obrorix.loyaltyavenue.views.checkin.URLCheckin;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Checkin  extends LAActivity implements Runnable {

	/**
	 * Tag uid, set only for TID tags and appended as "&uid=" when not null.
	 */
	private String uid = null;
	/**
	 * Terminal id sent as "&tid="; it comes from the TID or SSID URL parameter, or from the SIM
	 * shop sid.
	 */
	private String id = null;
	/**
	 * Unique member id appended by run(); it is taken from the "member_connected" preference or
	 * from the SIM cardlet id.
	 */
	private String alphaMemberId = null;
	/**
	 * When set, run() fetches this group so the member can subscribe to it (what 2). It is checked
	 * before idGroupToJump.
	 */
	private String idGroupToLoad;
	/**
	 * When set, run() fetches this group and opens it directly in the store screen (what 3).
	 */
	private String idGroupToJump;
	/**
	 * Rebuilt by launchRule on every call, then extended by run() with the member id.
	 */
	private String ruleUrl = "";
	/**
	 * True while SubscribeWallet is open for a result. It stops onPause from finishing this screen
	 * and onResume from resolving the intent again.
	 */
	private boolean subscribing = false;

	/**
	 * Receives worker and SIM results on the main thread: 0 is the rule response JSON, 1 the SIM
	 * cardlet, 2 a group to subscribe to, 3 a group to open, and any other value an error that
	 * finishes the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) { // le handler du ruleRunner
				try {
					// The keys are tested in order: ERROR, then WARNING, then IDGROUP. Anything
					// else is a result to display, and a parse failure reaches the catch and
					// finishes the screen.
					JSONObject obj = new JSONObject(msg.obj.toString());
					if (obj.has("ERROR")) { 
						Toast.makeText(Checkin.this, getString(R.string.errorTag), Toast.LENGTH_SHORT).show();
						finish();
					} else if (obj.has("WARNING")) {
						JSONObject warn = obj.getJSONObject("WARNING");
						// Only a MEMBER warning leads further. Its IDGROUP is the group the member
						// must join, which the new thread fetches.
						if ("MEMBER".equals(warn.optString("MESSAGE"))) {
							idGroupToLoad = warn.optString("IDGROUP", "");
							Thread t = new Thread(Checkin.this);
							t.start();
						}
					} else if  (obj.has("IDGROUP")) {
						idGroupToJump = obj.optString("IDGROUP", "");
						Thread t = new Thread(Checkin.this);
						t.start();
					} else if (!ObrorixUtil.isEmpty(msg.obj)) {
						Class<?> toLoad;
						// The "anim" field picks the result screen; for example "COUPON" opens
						// Coupon, and a missing or unknown value opens Default. The full JSON
						// travels along as the "infos" extra.
						String anim = obj.optString("anim", "");
						if ("+1".equals(anim)) {
							toLoad = PlusOne.class;
						} else if ("COUPON".equals(anim)) {
							toLoad = Coupon.class;
						} else if ("FB".equals(anim)) {
							toLoad = Facebook.class;
						} else if ("URLCheckin".equals(anim)) {
							toLoad = URLCheckin.class;
						} else {
							toLoad = Default.class;
						}
						Intent i = new Intent(Checkin.this, toLoad);
						i.putExtra("infos", msg.obj.toString());
						startActivity(i);
						finish();
					}
				} catch (JSONException je) {
					Log.e("SMART_LIB", "Erreur de récupération du message suite au RuleRunner");
					finish();
				}
			} else if (msg.what == 1) { // le handler du GetCardLetID
				if (!ObrorixUtil.isEmpty(msg.obj)) { 
					// The SIM cardlet id becomes the member id. The SIM session is closed before
					// the rule call starts on a new thread.
					SimCardletAccess sim = (SimCardletAccess) msg.obj;
					String uid = sim.getCardletID();
					sim.closeSimAccess();
					alphaMemberId = uid;
					Thread t = new Thread(Checkin.this);
					t.start();
				} else {
					Toast.makeText(Checkin.this, getString(R.string.errorTag), Toast.LENGTH_SHORT).show();
					finish();
				}
			} else if (msg.what == 2) { // le handler du JSONObject pour un group a charger dans la liste
				// Cleared before subscribing, because run() tests idGroupToLoad first when
				// choosing between a group fetch and the rule call.
				idGroupToLoad = null;
				Group g = (Group) msg.obj;
				if (g == null) {
					Toast.makeText(Checkin.this, getString(R.string.errorNoGroup), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Intent intent = new Intent(Checkin.this, SubscribeWallet.class);
					intent.putExtra("g", g);
					// Set before the subscription starts, so the onPause that follows keeps this
					// screen alive to receive the result.
					subscribing = true;
					startActivityForResult(intent, Constants.ACTIVITY_RESULT_SUBSCRIBE);
				}
			} else if (msg.what == 3) { // le handler du JSONObject pour un group a charger dans le groupActivity
				Group g = (Group) msg.obj;
				if (g == null) {
					Toast.makeText(Checkin.this, getString(R.string.errorNoGroup), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// The group is marked as a favorite, opened in the store screen, and this
					// screen closes.
					g.setFavorite(1);
					Intent intent = new Intent(Checkin.this, FragmentStoreMain.class);
					intent.putExtra("group", g);
					startActivityForResult(intent, Constants.ACTIVITY_RESULT_SUBSCRIBE);
					finish();
				}
			} else if (msg.what == -1){
				Toast.makeText(Checkin.this, getString(R.string.errorTag), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(Checkin.this, getString(R.string.errorTag), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	/**
	 * Handles the SIM access started by a transaction event, reading the shop sid and shop code as
	 * well as the cardlet id. A sid goes straight to launchRule. With only a code, the matching
	 * local group opens in the store screen. With neither, the screen finishes.
	 */
	private Handler handlerHci = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) { // le handler du GetCardLetID
				if (!ObrorixUtil.isEmpty(msg.obj)) { 
					SimCardletAccess sim = (SimCardletAccess) msg.obj;
					String uid = sim.getCardletID();
					sim.closeSimAccess();
					String codeGroup = sim.getShopCode();
					id = sim.getShopSid(); 
					alphaMemberId = uid;
					Log.d("SMART_LIB", "Hci code group = " + codeGroup);
					Log.d("SMART_LIB", "Hci tid = " + id);

					if (id != null) {
						launchRule();
					} else if (codeGroup == null){
						finish();
					} else {
						// Exactly one local match is required; zero or several matches count as no
						// group and show the error.
						List<Group> list = GroupController.filteredFind(Checkin.this, new Criteria("codeGroup", codeGroup));
						Group g = null;
						if (list != null && list.size() == 1) {
							g = list.get(0);
						}
						if (g == null) {
							Toast.makeText(Checkin.this, getString(R.string.errorNoGroup), Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Intent intent = new Intent(Checkin.this, FragmentStoreMain.class);
							intent.putExtra("group", g);
							startActivity(intent);
						}
					}
				} else {
					Toast.makeText(Checkin.this, getString(R.string.errorTag), Toast.LENGTH_SHORT).show();
					finish();
				}
			} 
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.mobile_checkIn));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Foreground dispatch sends tech-discovered intents for IsoPcdA tags to this activity
		// while it is in front. SINGLE_TOP makes them arrive through onNewIntent instead of
		// starting a new instance.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter[] filters = new IntentFilter[] {
				new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), 
		};
		String[][] techLists = new String[][] { new String[] { "android.nfc.tech.IsoPcdA" } };
		NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, pendingIntent, filters, techLists);
		// Back from the subscription, onActivityResult has already rerun the rule or closed the
		// screen, so the intent is not resolved a second time.
		if (subscribing) {
			subscribing = false;
		} else {
			checkAndLaunchIntentCall(getIntent());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch is allowed only while resumed, so it is released here. The screen
		// then finishes, so a check-in never outlives leaving the foreground, unless it waits for
		// the subscription's result.
		NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
		if (!subscribing) {
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the subscription request is handled. OK reruns the rule for the member who has now
		// subscribed, CANCELED closes the screen, and other result codes do nothing.
		if (requestCode == Constants.ACTIVITY_RESULT_SUBSCRIBE) {
			if (resultCode == Activity.RESULT_OK) {
				launchRule();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				super.onActivityResult(requestCode, resultCode, intent);
				finish();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkAndLaunchIntentCall(intent);
	}

	private void checkAndLaunchIntentCall(Intent intent) {
		resolveIntent(intent);
	}

	private void resolveIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(300); 
			String call = intent.getDataString();		
			// TID is matched case-insensitively and SSID case-sensitively. For example, data
			// "x?tid=42&y=1" sets id to "42" and also reads the tag uid, while an SSID tag leaves
			// uid unchanged.
			if (call != null && call.toUpperCase().contains("TID")) {
				uid = TagUtil.getUidFromTag(intent);
				id = getParameterValueIntoUrl(call, "TID");
			} else if (call != null && call.contains("SSID")) {
				id = getParameterValueIntoUrl(call, "SSID");
			} else {
				Toast.makeText(Checkin.this, getString(R.string.errorTag), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			launchRule();
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			// A tag with the IsoPcdA tech starts card emulation over that tech. Failures are only
			// logged and do not finish the screen.
			Tag tag = (Tag) intent.getExtras().get(NfcAdapter.EXTRA_TAG);
			Log.i("SMART_LIB", "Tag tech: " + Arrays.toString(tag.getTechList()));
			List<String> techList = Arrays.asList(tag.getTechList());
			if (techList.contains("android.nfc.tech.IsoPcdA")) {
				try {
					CardEmulation ce = new CardEmulation(tag, "android.nfc.tech.IsoPcdA");
					ce.start();
				} catch (Exception e) {
					Log.e("SMART_LIB", "", e);
				}
			} 
		} else if ("android.nfc.action.TRANSACTION_DETECTED".equals(action)) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibration pattern: wait 0, vibrate 50 ms, pause 100 ms, vibrate 50 ms. The -1 passed
			// to vibrate means no repeat.
			long[] ls = new long[4];
			ls[1] = 50;
			ls[2] = 100;
			ls[3] = 50;
			vibrator.vibrate(ls, -1); 
			// Reports to handlerHci rather than handler, so the shop sid and code are read too.
			SimCardletAccess.getInstance(this, handlerHci);
		}
	}

	/**
	 * Finds param case-insensitively and takes the text from one character past its end up to the
	 * next '&' or the end of the url. Example ("a?TID=7&b", "TID"): pos 2, start 2+3+1=6, end 7,
	 * result "7".
	 */
	private String getParameterValueIntoUrl(String url, String param) {
		int pos = url.toUpperCase().indexOf(param);
		int start = pos + param.length() + 1;
		String s;
		if (start == -1) { 
			s = null;
		} else {
			int end = url.length(); 
			if (url.indexOf("&", start) != -1) {
				end = url.indexOf("&", start);
			}
			s = url.substring(start, end); 
		}
		return s;   
	}

	private void launchRule() {
		// Rebuilt from the base address on every call, so tid and uid from the current scan
		// replace those from earlier ones.
		ruleUrl = ObrorixUtil.loadUrlWithPref(this, "https://asp.vendor.example/loyaltyoperator/selfcheckin.do?");
		ruleUrl += "&tid=" + id;
		if (uid != null) {
			ruleUrl += "&uid=" + uid;
		}
		try {
			// An empty preference means no member is connected. The member id is then read from
			// the SIM cardlet through handler (what 1); otherwise the stored member JSON is mapped
			// to AlphaMember to get its unique id.
			String alpha = ObrorixUtil.getPreferences(this, "member_connected");
			if ("".equals(alpha)) {
				SimCardletAccess.getInstance(this, handler);
			} else {
				JSONObject obj = new JSONObject(alpha);
				ObjectMapper mapper = new ObjectMapper();
				AlphaMember member = mapper.readValue(obj.toString(), AlphaMember.class); 
				alphaMemberId = member.getUniqueId();
				Thread t = new Thread(this);
				t.start();
			}
		} catch (JSONException e) {
			Log.e("SMART_LIB", "JSONException - " + e.getMessage(), e);
		} catch (JsonParseException e) {
			Log.e("SMART_LIB", "JsonParseException - " + e.getMessage(), e);
		} catch (JsonMappingException e) {
			Log.e("SMART_LIB", "JsonMappingException - " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e("SMART_LIB", "IOException - " + e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		// Runs on a worker thread. Exactly one branch fills msg, since if the groups are not both
		// empty, one of them is non-empty; handler then receives msg on the main thread.
		Message msg = Message.obtain();
		if (ObrorixUtil.isEmpty(idGroupToLoad) && ObrorixUtil.isEmpty(idGroupToJump)) {
			// Rule call: the member id is appended, and the whole response body is joined into one
			// string with its line breaks dropped. Any exception becomes what -1.
			ruleUrl += "&alphaMemberUniqueId=" + alphaMemberId;
			InputStream in = null;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(ruleUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				String obj = "";
				while ((line = reader.readLine()) != null) {
					obj += line;
				}
				in.close();	
				msg.what = 0;
				msg.obj = obj;
			} catch (Exception e) {
				msg.what = -1;
			} finally {
				urlConnection.disconnect();
			}
		} else if (!ObrorixUtil.isEmpty(idGroupToLoad)) {
			// Récupère le groupe correspondant sur le serveur
			Group g = GroupController.findOnServer(Checkin.this, Integer.parseInt(idGroupToLoad));
			// A found group goes to the subscription path with what 2; a missing one goes to the
			// error path with what -1.
			if (g == null) {
				msg.what = -1;
				msg.obj = getString(R.string.errorNoGroup);
			} else {
				msg.what = 2;
				msg.obj = g;
			}
		} else if (!ObrorixUtil.isEmpty(idGroupToJump)) {
			// Récupère le groupe correspondant sur le serveur
			Group g = GroupController.findOnServer(Checkin.this, Integer.parseInt(idGroupToJump));
			// A found group goes to the store-screen path with what 3; a missing one goes to the
			// error path with what -1.
			if (g == null) {
				msg.what = -1;
				msg.obj = getString(R.string.errorNoGroup);
			} else {
				msg.what = 3;
				msg.obj = g;
			}
		}
		handler.sendMessage(msg);
	}

}
