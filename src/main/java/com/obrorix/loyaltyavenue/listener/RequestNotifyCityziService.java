/*
 * Declares one callback that receives an AlphaMember from whoever signals it.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.AlphaMember;

public interface RequestNotifyCityziService {

	void callBackCityziNotification(AlphaMember alphaMember);
}
