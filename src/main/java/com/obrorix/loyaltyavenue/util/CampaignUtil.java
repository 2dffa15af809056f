/*
 * Maps a campaign unit code to display text: an app string resource named after the code, if one
 * exists, then a built-in symbol, then the code itself.
 */
package com.obrorix.loyaltyavenue.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CampaignUtil {
	
	public static final Map<String, String> couponUnits = new HashMap<String, String>();
	static {
		couponUnits.put("percent", "%");
		couponUnits.put("discount", "€");
		couponUnits.put("product", "Deal");
	}

	public static String getCouponUnits(final Context mContext, final String code) {
		// getIdentifier returns 0 when no "campaign.units.<code>" string exists. For example,
		// "percent" then falls back to "%", and an unlisted code such as "points" is returned
		// unchanged.
		final int idString = mContext.getResources().getIdentifier("campaign.units." + code, "string", mContext.getApplicationInfo().packageName);
		if (idString == 0) {
			return couponUnits.containsKey(code) ? couponUnits.get(code) : code;
		}
		return mContext.getString(idString);
	}
}
