package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.AlphaMember;

/**
 * Implemented by callers that wait on a new AlphaMember save.
 */
public interface SaveNewAlphaMemberListener {
	/**
	 * Called with the result of saving the new alpha member.
	 * 
	 * @param numResultAlpha
	 * @param alpha
	 */
	void processSaveNewAlpha(Integer numResultAlpha, AlphaMember alpha);
}
