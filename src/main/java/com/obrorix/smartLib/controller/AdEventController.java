/*
 * Each method builds a fresh ObrorixApiBuilder for AdEvent, optionally sets basic auth from the
 * stored apikey plus a member's or user's credentials, adds the request params, then calls
 * persist, proceed or connect. The save overloads and the saveEventByTypeAndUniversAndDate
 * overloads each pass defaults down to one full variant that does the work. A saved Sent is also
 * written locally through the DAO layer.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AdEvent;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that send AdEvent requests through ObrorixApiBuilder. Failures are logged and
 * returned as null or false rather than thrown.
 */
public class AdEventController {
	
	public static ObrorixApiReturn save(Context context, AdEvent e){
		return save(context, e, false);
	}
	
	/**
	 * Wraps the event's JSON under its runtime class's simple name, so a subclass such as Sent is
	 * keyed by its own name. Returns the API result even when its code is ERROR; null comes back
	 * only when building the JSON or the request throws.
	 */
	public static ObrorixApiReturn save(Context context, AdEvent e, boolean defaultLogin){ // NOSONAR
		// Retrieve the chosen url
		String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example/apiv1/webapi.do");

		try {
			JSONObject json = new JSONObject();
			json.put(e.getClass().getSimpleName(), new JSONObject(e.toJSON()));
		
			ObrorixApiBuilder<AdEvent> api = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
			api.setObject(json);
			
			// Set the chosen url
			if(!ObrorixUtil.isEmpty(url)){
				api.setUrl(url);
			}
			ObrorixApiReturn aar = api.persist();
			// Save Sent
			if(e instanceof Sent && "OK".equals(aar.getCode())){
				// Stored locally only when the persist code is exactly "OK"; any other code leaves
				// the DAO untouched.
				DAOFactory.getSentDAO(context).create((Sent)e);
			}
			
			// Matched case-insensitively, unlike the OK check above; the error is logged but the
			// result is still returned.
			if("ERROR".equalsIgnoreCase(aar.getCode())){
				Log.e(AdEventController.class.getSimpleName(), aar.getMessage());
			}
			
			return aar;
		} catch (JSONException error) {
			Log.e("SMART_LIB", "JSONException : "+error.getMessage(), error);
		} catch (Exception error) {
			Log.e("SMART_LIB", "Exception : "+error.getMessage(), error);
		}
		
		return null;
	}
	
	/**
	 * Queries events for member fm with the given type and univers; d, if given, is sent as
	 * date_ge in yyyy-MM-dd HH:mm:ss form, and g, if given, adds its id as a group filter. fm's id
	 * is always read, so a null fm throws inside the try; that and any other exception is logged
	 * and yields null.
	 */
	public static List<AdEvent> getEventByTypeAndUniversAndDate(Context context, Group g, FidelityMember fm, String type, String univers, Date d){ //NOSONAR
		ObrorixApiBuilder<AdEvent> api = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
		List<AdEvent> list = null;
		
		try {
			// Setup basic auth
			if(!ObrorixUtil.isEmpty(fm.getPseudo()) && !ObrorixUtil.isEmpty(fm.getPass())){
				String apikey = ObrorixUtil.getPreferences(context, "apikey");
				String login = fm.getPseudo();
				String password = fm.getPass();
				// Credentials are packed as apikey;login:password, so apikey K, pseudo bob and
				// pass pw give K;bob:pw. Without both pseudo and pass, no auth is set.
				api.setBasicAuth(apikey+";"+login+":"+password);
			}
			
			JSONObject member = new JSONObject();
			member.put("id", fm.getId());
			api.addParam("member", member);
			api.addParam("type", type);
			api.addParam("univers", univers);
			if(d != null){
				api.addParam("date_ge", ObrorixUtil.formatDate(d,"yyyy-MM-dd HH:mm:ss"));
			}
			if (g != null) {
				// Restrict the result to the group
				JSONObject group = new JSONObject();
				group.put("id", g.getId());
				api.addParam("group", group);
			}
			list = api.proceed();
		} catch (Exception e) { // NOSONAR
			Log.e("SMART_LIB", "AdEventController - getEventByTypeAndUniversAndDate : "+e.getMessage(), e);
			return null;
		}
		
		return list;
	}
	
	public static ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context, User u, FidelityMember fm, String type, String univers, Date d){
		// Chain of defaults: this adds a null fvalue, the next an empty idExternal, and the last a
		// null group.
		return saveEventByTypeAndUniversAndDate(context, u, fm, type, univers, null, d); // NOSONAR
	}
	
	public static ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context, User u, FidelityMember fm, String type, String univers, Double fvalue, Date d){ // NOSONAR
		return saveEventByTypeAndUniversAndDate(context, u, fm, type, univers, "", fvalue, d); // NOSONAR
	}

	public static ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context, User u, FidelityMember fm, String type, String univers, String idExternal, Double fvalue, Date d){ // NOSONAR
		return saveEventByTypeAndUniversAndDate(context, u, fm, null, type, univers, idExternal, fvalue, d);
	}

	/**
	 * Member credentials go into basic auth only when no user is given; a present user is sent as
	 * a user param instead. The group is added when ObrorixUtil.isEmpty(g) is false, idExternal
	 * only when non-empty, and fvalue and date only when non-null. Any exception, including a null
	 * fm, is logged and returns null.
	 */
	public static ObrorixApiReturn saveEventByTypeAndUniversAndDate(Context context, User u, FidelityMember fm, Group g, String type, String univers, String idExternal, Double fvalue, Date d) {
		ObrorixApiBuilder<AdEvent> api = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
		ObrorixApiReturn aar = null;
		
		try {
			// Setup basic auth
			if(u == null && !ObrorixUtil.isEmpty(fm.getPseudo()) && !ObrorixUtil.isEmpty(fm.getPass())){
				String apikey = ObrorixUtil.getPreferences(context, "apikey");
				String login = fm.getPseudo();
				String password = fm.getPass();
				api.setBasicAuth(apikey+";"+login+":"+password);
			}
			
			JSONObject member = new JSONObject();
			member.put("id", fm.getId());
			api.addParam("member", member);
			if(!ObrorixUtil.isEmpty(g)){
				JSONObject group = new JSONObject();
				group.put("id", g.getId());
				api.addParam("group", group);
			}
			api.addParam("type", type);
			api.addParam("univers", univers);
			if(!ObrorixUtil.isEmpty(idExternal)){
				api.addParam("idExternal", idExternal);
			}
			if(fvalue != null){
				api.addParam("fvalue", fvalue);
			}
			if(d != null){
				api.addParam("date", ObrorixUtil.formatDate(d,"yyyy-MM-dd HH:mm:ss"));
			}
			if(u != null){
				JSONObject user = new JSONObject();
				user.put("id", u.getId());
				api.addParam("user", user);
			}
			aar = api.persist();
		} catch (Exception e) { // NOSONAR
			Log.e("SMART_LIB", "AdEventController - saveEventByTypeAndUniversAndDate : "+e.getMessage(), e);
			aar = null;
		}
		
		return aar;
	}

	/**
	 * Returns true only when connect answers with code "OK"; any other code or exception gives
	 * false. u is read before the try, so a null u throws instead of returning false.
	 */
	public static boolean connect(Context context, User u){
		ObrorixApiBuilder<AdEvent> api = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
		// Setup basic auth
		if(!ObrorixUtil.isEmpty(u.getLogin()) && !ObrorixUtil.isEmpty(u.getPassword())){
			String apikey = ObrorixUtil.getPreferences(context, "apikey");
			String login = u.getLogin();
			String password = u.getPassword();
			api.setBasicAuth(apikey+";"+login+":"+password);
		}
		
		try {
			ObrorixApiReturn aar = api.connect();
			if("OK".equals(aar.getCode())){
				return true;
			}
		} catch (Exception e) { //NOSONAR
			Log.e("SMART_LIB", "AdEventController - saveEventByTypeAndUniversAndDate : "+e.getMessage(), e);
		} 
		
		return false;
	}
	
	public static ObrorixApiReturn addCheckinEvent(Context context, User u, FidelityMember fm){
		// A check-in is stored as type BADGE, univers CHECKIN, fvalue 1.0 and the current time, in
		// the member's own group.
		return AdEventController.saveEventByTypeAndUniversAndDate(context, u, fm, fm.getGroup(), "BADGE", "CHECKIN", "", Double.valueOf(1.0), new Date());
	}

	/**
	 * Persists only the id, status2 set to "true" and the current time as dateUpdateStatus2. A
	 * null id throws inside the try and yields null.
	 */
	public static ObrorixApiReturn validAdEvent(Context context, AdEvent e) {
		ObrorixApiBuilder<AdEvent> api = new ObrorixApiBuilder<AdEvent>(AdEvent.class, context);
		ObrorixApiReturn aar = null;
		
		try {
			api.addParam("id", e.getId().toString());
			api.addParam("status2", "true");
			api.addParam("dateUpdateStatus2", ObrorixUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss"));
			aar = api.persist();
		} catch (Exception e1) {
			Log.e("SMART_LIB", "AdEventController - validAdEvent", e1);
			aar = null;
		}
		
		return aar;
	}
}
