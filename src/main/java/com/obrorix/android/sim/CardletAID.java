package com.obrorix.android.sim;

/**
 * 16-byte application identifier selected on the logical channel; entries not set stay zero.
 */
public class CardletAID {
	/** AID of the cardlet installed in the UICC */
	public static final byte[] CARDLET_AID;
	static {
		CARDLET_AID = new byte[16];
		CARDLET_AID[0] = (byte) 0xD2;
		CARDLET_AID[1] = (byte) 0x50;
		CARDLET_AID[4] = (byte) 0x09;
		CARDLET_AID[12] = (byte) 0x41; // 'A'
		CARDLET_AID[13] = (byte) 0x44; // 'D'
		CARDLET_AID[14] = (byte) 0x45; // 'E'
		CARDLET_AID[15] = (byte) 0x41; // 'A'
	}
}
