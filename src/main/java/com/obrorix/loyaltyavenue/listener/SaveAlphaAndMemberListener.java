/*
 * Declares one callback that receives an AlphaMember and a FidelityMember together.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;

public interface SaveAlphaAndMemberListener  {

	void processSaveAlphaAndMember(AlphaMember alpha, FidelityMember member);

}
