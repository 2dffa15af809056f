/*
 * Saves and looks up AlphaMember records through ObrorixApiBuilder. The save overloads end in the
 * four-argument one, which serializes the member, attaches a group for a new member, applies
 * optional basic auth and URL, persists, then copies the new id back onto the passed object.
 * Lookups by pseudo and password, id or uid return the first match or null, and checkLogin reports
 * whether a pseudo is unused. newInstanceFromMember copies a FidelityMember into a fresh
 * AlphaMember.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlphaMemberController {
	public static ObrorixApiReturn save(Context context, String basicAuth, AlphaMember fm){
		return save(context, basicAuth, fm, "");
	}
	
	/**
	 * A null pseudo or pass becomes a single space, so the header keeps the apikey;login:password
	 * shape: apikey K, no pseudo and pass pw give K; :pw.
	 */
	public static ObrorixApiReturn save(Context context, AlphaMember fm){
		// Retrieve the chosen url
		String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.loyalty.example/apiv1/webapi.do");
		String apikey = ObrorixUtil.getPreferences(context, "apikey");
		String login = fm.getPseudo()==null ? " " : fm.getPseudo();
		String password = fm.getPass()==null ? " " : fm.getPass();
		String basicAuth = apikey+";"+login+":"+password;
		
		return save(context, basicAuth, fm, url);
	}
	
	public static ObrorixApiReturn save(Context context, String basicAuth, AlphaMember fm, String url){
		try {
			JSONObject json = new JSONObject();
			JSONObject jsonfm = new JSONObject(fm.toJSON());
			
			// On creation, attach the member to its group (or group 0)
			if(fm.getId()==null){
				
				JSONObject group = new JSONObject();
				
				if(fm.getGroup()!=null && fm.getGroup().getId()!=null){
					group.put("id", fm.getGroup().getId());
				}else{
					group.put("id", "0");
				}
				
				JSONObject memberSet = new JSONObject();
				memberSet.put("group", group);
				// The group is sent as memberSet.group.id inside the member's own JSON, and only
				// for a member whose id is still null.
				jsonfm.put("memberSet", memberSet);
			}
			
			json.put(AlphaMember.class.getSimpleName(), jsonfm);
		
			ObrorixApiBuilder<AlphaMember> api = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context);
			api.setObject(json);
			// Set the basic auth
			if(!ObrorixUtil.isEmpty(basicAuth)){
				api.setBasicAuth(basicAuth);
			}
			// Set the chosen url
			if(!ObrorixUtil.isEmpty(url)){
				api.setUrl(url);
			}
			ObrorixApiReturn aar = api.persist();
			
			// In case of creation, set the id
			if(fm.getId()==null && !"".equals(aar.getId())){
				// Copied only for a new member and when the result id is not the empty string. A
				// null persist result throws here and is caught, so the method then returns null.
				fm.setId(aar.getId());
			}
			
			return aar;
		} catch (JSONException e) {
			Log.e("SMART_LIB", "JSONException : "+e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB", "Exception : "+e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * TRUE when no member has this pseudo; FALSE when one does, when proceed returns null, or when
	 * anything throws.
	 */
	public static Boolean checkLogin(Context context, String login) {
		Boolean b;
		try {
			ObrorixApiBuilder<AlphaMember> api = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context, true);
			
			api.addParam("pseudo", login);
			List<AlphaMember> members = api.proceed();
			b = (members == null) ?
					Boolean.FALSE :
					members.isEmpty();
		} catch (Exception e) {
			Log.e("SMART_LIB", "Exception : "+e.getMessage(), e);
			b = false;
		}
		
		return b;
	}
	
	public static AlphaMember get(Context context, String login, String password){
		ObrorixApiBuilder<AlphaMember> api = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context, true);
		AlphaMember member = null;
		try {
			// The password parameter name embeds a converter class name and is sent exactly as
			// written. Only the first match is kept; a null or empty list, or an exception, gives
			// null.
			api.addParam("pseudo", login).addParam("pass_converterClass_com.obrorix.api.filter.MobilePasswordDecoder", password); // NOSONAR

			List<AlphaMember> members = api.proceed();
			member = ObrorixUtil.isEmpty(members) ? null : members.get(0) ;
		} catch (Exception e) {
			Log.e("SMART_LIB", "AlphaMemberController get", e);
		}
				
				
		return member;
	}
	
	public static AlphaMember get(Context context, Integer id){
		ObrorixApiBuilder<AlphaMember> api = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context, true);
		AlphaMember member = null;
		try {
			// Same first-match-or-null rule as the login lookup, filtered by id.
			api.addParam("id", id);
				
			List<AlphaMember> members = api.proceed();
			member = ObrorixUtil.isEmpty(members) ? null : members.get(0) ;
		} catch (Exception e) {
			Log.e("SMART_LIB", "AlphaMemberController get", e);
		}
				
				
		return member;
	}

	public static AlphaMember get(Context context, String uid){
		ObrorixApiBuilder<AlphaMember> api = new ObrorixApiBuilder<AlphaMember>(AlphaMember.class, context, true);
		AlphaMember member = null;
		try {
			// Same first-match-or-null rule, filtered by uid.
			api.addParam("uid", uid);
				
			List<AlphaMember> members = api.proceed();
			member = ObrorixUtil.isEmpty(members) ? null : members.get(0) ;
		} catch (Exception e) {
			Log.e("SMART_LIB", "AlphaMemberController get", e);
		}
				
				
		return member;
	}
	
	/**
	 * Copies identity, contact and credential fields. The card number is copied only when
	 * non-null, so otherwise the AlphaMember keeps its own value, and the address is rebuilt as a
	 * new Address. Neither id nor group is copied, so saving the result takes the creation path
	 * and attaches group "0".
	 */
	public static AlphaMember newInstanceFromMember(FidelityMember m){
		AlphaMember am = new AlphaMember();
		am.setName(m.getName());
		am.setFirstname(m.getFirstname());
		am.setPseudo(m.getPseudo());
		am.setPass(m.getPass());
		am.setUid(m.getUid());
		if(m.getCardnumber() != null){
			am.setCardnumber(m.getCardnumber());
		}
		am.setMobile(m.getMobile());
		am.setBirthday(m.getBirthday());
		am.setEmail(m.getEmail());
		if(m.getAddress() != null){
			am.setAddress(new Address(m.getAddress()));
		}
		return am;
	}
}
