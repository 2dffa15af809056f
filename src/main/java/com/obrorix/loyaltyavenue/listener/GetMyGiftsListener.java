/*
 * Callback receiving the member's list of FidResa from a gifts lookup.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.FidResa;

import java.util.List;

public interface GetMyGiftsListener {
	public void processGetMyGifts(List<FidResa> result);
}
