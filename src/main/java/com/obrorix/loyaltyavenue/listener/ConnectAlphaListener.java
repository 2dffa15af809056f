/*
 * Callback for a connect result: an Integer code and an AlphaMember.
 */
package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.bean.AlphaMember;

public interface ConnectAlphaListener {
	public void processConnect(Integer code, AlphaMember result);
}
