/*
 * Declares one callback taking an ObrorixApiReturn, and OptinListener implements it.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;

public interface SaveMemberListener {
	void processSaveMember(ObrorixApiReturn result);
}
