/*
 * Fetches a list of values by id from the remote API and caches the result in preferences as a
 * JSON array string keyed by that id. It later reads back only the cached "value" fields, so
 * getStrings sees data only after load has succeeded for the same id.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixException;
import com.obrorix.smartLib.bean.Lov;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lov management class
 */
public class LovController {

	public static List<Lov> load(Context context, String lovId) {
		ObrorixApiBuilder<Lov> api = new ObrorixApiBuilder<Lov>(Lov.class, context);
		try {
			JSONObject obj = new JSONObject();
			JSONObject lov = new JSONObject();
			
			lov.put("lovId", lovId);
			obj.put("com.obrorix.admin.Lov", lov);
	        api.setObject(obj);
	        List<Lov> list = api.proceed();
	        
	        JSONArray array = new JSONArray();
	        for(Lov l : list) {
	        	array.put(l.toJSON());
	        }
	        // The id itself is the preference key, so each successful load replaces the earlier
	        // cache for that id, while a failed load leaves the old cache in place.
	        ObrorixUtil.setPreferences(context, lovId, array.toString());
	        return list;
		} catch (JSONException e) {
			Log.e("SMART_LIB", "LovController - load", e);
		} catch (ObrorixException e) {
			Log.e("SMART_LIB", "LovController - load", e);
		}
		return null;
	}
	
	public static List<String> getStrings(Context contex, String lovId) {
		List<String> values = new ArrayList<String>();
		try {
			String json = ObrorixUtil.getPreferences(contex, lovId);
			
			JSONArray array = new JSONArray(json);
			for(int i=0; i<array.length(); i++) {
				String obj = array.optString(i);
				if(!ObrorixUtil.isEmpty(obj)) {
					// Empty elements are skipped, so a cached array of two objects gives two
					// strings, with an empty string where an object has no value field.
					values.add(new JSONObject(obj).optString("value"));
				}
			}
		} catch (JSONException e) {
			Log.e("SMART_LIB", "LovController - getStrings", e);
		}
		return values;
	}
}
