/*
 * Declares one no-argument callback, processRemoveCard, for implementers to run when signalled.
 */
package com.obrorix.loyaltyavenue.listener;

public interface RemoveCardListener {

	void processRemoveCard();
}
