/*
 * Callback receiving the list of campaigns from an all-deals load.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.Campaign;

import java.util.List;

public interface GetAllDealsListener {
	public void processGetAllDeals(List<Campaign> result);
}
