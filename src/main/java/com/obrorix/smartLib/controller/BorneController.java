/*
 * Looks up one Borne by external id, adding a uuid filter only when uid is non-empty, and returns
 * the first match or null.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.Borne;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

public class BorneController {
	public static Borne getBorne(Context context, String idExternal, String uid){
		ObrorixApiBuilder<Borne> apiBuilder = new ObrorixApiBuilder<Borne>(Borne.class, context);
		Borne result = null;
		List<Borne> l;
		try {
			apiBuilder.addParam("idExternal", idExternal);
			if(!ObrorixUtil.isEmpty(uid)){
				apiBuilder.addParam("uuid", uid);
			}
			
			l = apiBuilder.proceed();
			// A null list from proceed throws here and is caught, leaving the result null; matches
			// after the first are ignored.
			if(l.size() > 0){
				result = l.get(0);
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", "Exception : "+e.getMessage(), e);
		} 
		return result;
	}
}
