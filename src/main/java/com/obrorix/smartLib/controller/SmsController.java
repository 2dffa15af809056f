/*
 * Fetches from the API the SMS coupon messages still valid for a group, building one filter object
 * that is wrapped under the fully qualified SMS name.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.SMS;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Sms management class
 */
public class SmsController {
	
	/**
	 * The id list adds the association group, or failing that the global group. A group with
	 * neither, for example id 5, queries "5" alone and also requires publishable 0. Archived
	 * messages and those whose validity ended before now are excluded, and null is returned on any
	 * failure.
	 */
	public static List<SMS> getValidCoupons(Context context, Group g) {
		try {
			ObrorixApiBuilder<SMS> api = new ObrorixApiBuilder<SMS>(SMS.class, context, true);
			JSONObject obj = new JSONObject();
			
			String idGroup = g.getId().toString();
			if(g.getAssociationGroup() != null) {
				idGroup = idGroup + "," + g.getAssociationGroup();
			} else if(g.getGlobalGroup() != null) {
				idGroup = idGroup + "," + g.getGlobalGroup();
			} else {
				obj.put("publishable", "0");	
			}
			obj.put("archive_NOT_EQUAL", "1");
			JSONObject or = new JSONObject();
			or.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			or.put("dateValidUntil_is_null", "1");
			obj.put("or", or);
			JSONObject group = new JSONObject();
			group.put("id_IN", idGroup);
			obj.put("group", group);
			obj.put("type", "SMS");
			obj.put("idExternal_ENDS_WITH", "_GIFT"); // Only coupon
			obj.put("messageType", "COUPON");
			
	        JSONObject sms = new JSONObject();
			sms.put("com.obrorix.sms.SMS", obj);
			
	        api.setObject(sms);
	        
	        return api.proceed();
		} catch (Exception e) {
			Log.e("SMART_LIB", "SmsController - getValidCoupons", e);
		}
		return null;
	}
}
