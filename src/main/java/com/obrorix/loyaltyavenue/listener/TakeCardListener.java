package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.api.ObrorixApiReturn;

/**
 * Implemented by callers that wait on a card take request.
 */
public interface TakeCardListener {
	/**
	 * Called with the result of taking the card.
	 * 
	 * @param result
	 */
	void processTakeCard(ObrorixApiReturn result);

}
