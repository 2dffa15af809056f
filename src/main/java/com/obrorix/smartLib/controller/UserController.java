/*
 * Looks up a single confirmed user from the API by filter, returning the first match, or null when
 * none match or the call fails.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.User;

import java.util.List;

import org.json.JSONObject;

public class UserController {
	
	/**
	 * Filters on role ADMIN and the nested group's code, and when several admins match, only the
	 * first in the order returned by the API is kept.
	 */
	public static User getAdminUser(Context context, String codeGroup) {
		try {
			ObrorixApiBuilder<User> api = new ObrorixApiBuilder<User>(User.class, context);
			JSONObject user = new JSONObject();
			JSONObject info = new JSONObject();
			JSONObject group = new JSONObject();
			info.put("confirmed", "1");
			info.put("role", "ADMIN");
			group.put("codeGroup", codeGroup);
			info.put("group", group);
			user.put("com.obrorix.secu.User", info);
	        api.setObject(user);
			
	        List<User> users = api.proceed();
	        if(users != null && users.size() > 0) {
	        	return users.get(0);
	        }
		} catch (Exception ex) {
			Log.e("SMART_LIB", "UserController - getAdminUser", ex);
		}
		return null;
	}
	
	/**
	 * field is used verbatim as the filter key next to confirmed = 1, so a call with "email" and a
	 * value filters on email equal to that value.
	 */
	public static User get(Context context, String field, String value) {
		try {
			ObrorixApiBuilder<User> api = new ObrorixApiBuilder<User>(User.class, context);
			JSONObject user = new JSONObject();
			JSONObject info = new JSONObject();
			info.put("confirmed", "1");
			info.put(field, value);
			user.put("com.obrorix.secu.User", info);
	        api.setObject(user);
			
	        List<User> users = api.proceed();
	        if(users != null && users.size() > 0) {
	        	return users.get(0);
	        }
		} catch (Exception ex) {
			Log.e("SMART_LIB", "UserController - getAdminUser", ex);
		}
		return null;
	}
}
