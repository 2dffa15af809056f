/*
 * Runs a self check-in. It takes a store id, plus a chip UID for NFC tags, either from scanned
 * content or directly, asks the rules service what to show, and routes the caller activity to the
 * matching screen. Every constructor that gets an id ends in launchRule, which builds the request
 * URL, reads the connected member's unique id and starts a background thread running run. run
 * downloads the response body and posts it to the handler, which runs on the thread that built
 * this object. The handler dismisses the progress dialog, then either shows an error, opens the
 * subscription or store screen, or starts an animation screen chosen by the "anim" field.
 */
package com.obrorix.loyaltyavenue.views.checkin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.nfc.TagUtil;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.SubscribeWallet;
import com.obrorix.loyaltyavenue.views.stores.FragmentStoreMain;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CheckinHandler implements Runnable {
	private Activity activity;
	/**
	 * Only the tag-content constructor shows this dialog. The id constructors leave it null, which
	 * the handler checks.
	 */
	private ProgressDialog progress;
	
	/**
	 * Stays null when the intent carries no NFC tag, and then the uid parameter is left out of the
	 * request.
	 */
	private String uid = null;
	private String id = null;
	private String alphaMemberId = null;
	/**
	 * Built up in steps: the base URL and tid and uid in launchRule, then the member id on the
	 * worker thread in run.
	 */
	private String ruleUrl = "";
	
	public CheckinHandler(Activity activity, String content, Intent intent) { 
		// Récupère le UID de la puce et l'id du store
		this.activity = activity;
		// TID is matched case-insensitively and SSID case-sensitively. TID is tested first, so it
		// wins when both appear.
		if (content.toUpperCase().contains("TID")) {
			if (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null) {
				this.uid = TagUtil.getUidFromTag(intent);
			}
			this.id = getParameterValueIntoUrl(content, "TID");
		} else if (content.contains("SSID")) {
			this.id = getParameterValueIntoUrl(content, "SSID");
		} else {
			CharSequence text = activity.getString(R.string.errorTag);
			Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
			toast.show();
			activity.finish();
			return;
		}
		
		// Shows a dialog with an empty title and message. The handler dismisses it when the
		// response or an error arrives.
		this.progress = ProgressDialog.show(activity, "", "");
		
		launchRule();
	}
	
	public CheckinHandler(Activity activity, String id) {
		// Delegates with an empty uid, so the request carries an empty uid parameter and no
		// progress dialog is shown.
		this(activity, id, "");
	}
	
	public CheckinHandler(Activity activity, String id, String uid) {
		// Récupère le UID de la puce et l'id du store
		this.activity = activity;
		this.id = id;
		this.uid = uid;
		
		launchRule();
	}

	/**
	 * Returns the text after the parameter name and one separator character, up to the next '&' or
	 * the end of the string. The name is searched case-insensitively, but the slice is taken from
	 * the original string. For "x?tid=42&a=1" and "TID", TID is found at 2, so pos is 2+3+1=6 and
	 * the '&' at 8 ends the slice, giving "42".
	 */
	private String getParameterValueIntoUrl(String url, String param) {
		int pos = url.toUpperCase().indexOf(param)+param.length()+1;		
		if(pos == -1) {
			return null;
		} else {
			int end = url.length();
			if (url.indexOf("&", pos) != -1) {
				end = url.indexOf("&", pos);
			}
			return url.substring(pos, end);		
		}
	}
	
	/**
	 * Must run after id and uid are set, because it copies them into the URL at this point.
	 */
	private void launchRule() {
		// Lance en background la récupération du message suite au rule runner
		this.ruleUrl = ObrorixUtil.loadUrlWithPref(this.activity, "https://rules.example/loyaltyoperator/selfcheckin.do?");
		this.ruleUrl += "&tid="+this.id;
		if (this.uid != null) {
			this.ruleUrl += "&uid="+this.uid;
		}
		try {
			// The member's unique id is needed for the request. If the stored member cannot be
			// parsed, the thread is never started and the handler gets -1.
			String alpha = ObrorixUtil.getPreferences(this.activity, "member_connected");
			// The stored text is parsed as JSON first and then serialised again before Jackson
			// maps it, so malformed JSON surfaces as JSONException.
			JSONObject obj = new JSONObject(alpha);
			ObjectMapper mapper = new ObjectMapper();
			AlphaMember member = mapper.readValue(obj.toString(), AlphaMember.class);
			this.alphaMemberId = member.getUniqueId();
			// The thread starts only after alphaMemberId is set, because run appends it to the
			// URL.
			Thread t = new Thread(this);
	        t.start();
		}
		catch (JSONException e) {
			Log.e ("SMART_LIB", "JSONException - " + e.getMessage(), e);
			handler.sendEmptyMessage(-1);
		} catch (JsonParseException e) {
			Log.e ("SMART_LIB", "JsonParseException - " + e.getMessage(), e);
			handler.sendEmptyMessage(-1);
		} catch (JsonMappingException e) {
			Log.e ("SMART_LIB", "JsonMappingException - " + e.getMessage(), e);
			handler.sendEmptyMessage(-1);
		} catch (IOException e) {
			Log.e ("SMART_LIB", "IOException - " + e.getMessage(), e);
			handler.sendEmptyMessage(-1);
		}
	}
	
	// Handler qui va traiter la réponse du rule runner
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (progress != null) {
				progress.dismiss();
			}
			if (msg.what == 0) {
				try {
			    	JSONObject obj = new JSONObject(msg.obj.toString());
			    	// The keys are tested in the order ERROR, WARNING, IDGROUP, so a response
			    	// holding several of them takes only the first matching branch.
			    	if (obj.has("ERROR")) {
			    		CharSequence text = activity.getString(R.string.errorTag);
			    		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
			    		toast.show();
			    		activity.finish();
			    	} else if (obj.has("WARNING")) {
			    		JSONObject warn = obj.getJSONObject("WARNING");
			    		// Only a MEMBER warning leads anywhere. It opens the subscription screen
			    		// for a result and keeps this activity open to receive it. Any other
			    		// warning just leaves the dialog dismissed.
			    		if ("MEMBER".equals(warn.optString("MESSAGE"))) {
			    			String idGroup = warn.optString("IDGROUP", "");
			    			// The group is fetched from the server on the handler's thread.
			    			// IDGROUP must hold digits for parseInt to succeed.
			    			Group g = GroupController.findOnServer(activity, Integer.parseInt(idGroup));
			    			if (g == null) {
			    				Toast.makeText(activity, activity.getString(R.string.errorNoGroup), Toast.LENGTH_SHORT).show();
			    		    	activity.finish();
			    			} else {
								Intent intent = new Intent(activity, SubscribeWallet.class);
								intent.putExtra("g", g);
								activity.startActivityForResult(intent, Constants.ACTIVITY_RESULT_SUBSCRIBE);
			    			}
			    		}
			    	} else if (obj.has("IDGROUP")) {
			    		String idGroup = obj.optString("IDGROUP", "");
			    		Group g = GroupController.findOnServer(activity, Integer.parseInt(idGroup));
			    		if (g == null) {
			    			Toast.makeText(activity, activity.getString(R.string.errorNoGroup), Toast.LENGTH_SHORT).show();
			    	    	activity.finish();
			    		} else {
			    			// The group is flagged as favorite before it is handed to the store
			    			// screen.
			    			g.setFavorite(1);
			    			Intent intent = new Intent(activity, FragmentStoreMain.class);
							intent.putExtra("group", g);
							activity.startActivityForResult(intent, 11);
							activity.finish();
			    		}
			    		
			    	} else {
			    		// An empty body starts no screen and leaves the activity open.
			    		if (!ObrorixUtil.isEmpty(msg.obj)) {
			    			Class<?> toLoad;
			    			// Maps the anim values +1, COUPON, FB and URLCheckin to their screens.
			    			// Any other value, including a missing one, falls back to Default.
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
				    		
				    		Intent i = new Intent(activity, toLoad);
			    			// The raw body is forwarded, and each target screen parses it again
			    			// itself.
			    			i.putExtra("infos", msg.obj.toString());
							activity.startActivity(i);
				    		activity.finish();
			    		}
			    	}
			    	
				} catch (JSONException e) {
					Log.e ("SMART_LIB", activity.getString(R.string.errorGetRule));
					activity.finish();
				}
			} else {
				CharSequence text = activity.getString(R.string.errorTag);
				Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
				toast.show();
				activity.finish();
			}
		}
	};

	@Override
	public void run() {
		// Appended here on the worker thread. alphaMemberId was already set before the thread
		// started.
		this.ruleUrl += "&alphaMemberUniqueId="+this.alphaMemberId;
		// Appel du rule runner
		Message msg = Message.obtain();
        java.net.HttpURLConnection urlConnection = null;
        try {
        	java.net.URL url = new java.net.URL(this.ruleUrl);
        	urlConnection = (java.net.HttpURLConnection) url.openConnection();
        	InputStream in = new java.io.BufferedInputStream(urlConnection.getInputStream());

	        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	        String line = "";
	        String body = "";
	        // Lines are joined without separators, so line breaks in the UTF-8 body are dropped.
	        while ((line = reader.readLine()) != null) {
	        	body += line;
	        }

	        in.close();
	        
	        msg.what=0;
	        msg.obj = body;
        } catch (Exception e) {
        	// Any failure is reported as -1, including an error status, which makes getInputStream
        	// throw.
        	msg.what = -1;
        } finally {
        	//Fermeture des connexions
            urlConnection.disconnect();
        }
        // Delivers the result to the handler's thread, where the activity's UI can be changed.
        handler.sendMessage(msg);
	}
}
