/*
 * Callback receiving the list of items from an all-gifts load.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.Item;

import java.util.List;

public interface GetAllGiftsListener {
	public void processGetAllGifts(List<Item> result);
}
