/*
 * Callback receiving the list of sents from an all-sents load.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.Sent;

import java.util.List;

public interface GetAllSentsListener {
	public void processGetSents(List<Sent> result);
}
