package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.common.Card;

/**
 * Implemented by callers that wait on a group card image.
 */
public interface LoadGroupCardImageListener {
	/**
	 * Called with the loaded card.
	 * 
	 * @param card
	 */
	void processResult(Card card);
}
