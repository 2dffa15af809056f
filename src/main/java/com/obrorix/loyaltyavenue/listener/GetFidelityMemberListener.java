/*
 * Callback receiving one FidelityMember from a member lookup.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.FidelityMember;

public interface GetFidelityMemberListener {
	public void processGetFidelityMember(FidelityMember result);
}
