/*
 * Callback receiving a member's list of sents from a lookup.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.Sent;

import java.util.List;

public interface GetMemberSentListener {
	public void processGetMemberSent(List<Sent> result);
}
