/*
 * Fetches the CLIENT_CUSTO content with HTTP basic auth from the user's login and password; the
 * shorter overload first passes the default URL through loadUrlWithPref, then delegates.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;

import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.UrlUtil;

public class CustoController {
	public static String getCusto(Context context, User user){
		String params_custo = "https://asp.loyalty.example/loyaltyoperator/ImageProducer.do?filename=CLIENT_CUSTO";
		return getCusto(context, user, ObrorixUtil.loadUrlWithPref(context, params_custo));
	}
	public static String getCusto(Context context, User user, String params_custo){
		// Credentials are joined as "login:password", the form basic auth expects.
		String auth = user.getLogin()+":"+ user.getPassword();
		return UrlUtil.getUrlContentWithBasicAuth(auth,params_custo);
	}
	
}
