/*
 * Callback receiving an Integer code and a group's list of campaigns.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.Campaign;

import java.util.List;

public interface GetGroupDealsListener {
	public void processGetDeals(Integer code, List<Campaign> result);
}
