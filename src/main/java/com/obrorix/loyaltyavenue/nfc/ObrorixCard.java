package com.obrorix.loyaltyavenue.nfc;

import android.util.Log;

// Bean contenant les informations d'une carte Obrorix
public class ObrorixCard {

	private String cardNumber;
	
	private String uid;
	
	/**
	 * Both values are stored as given, nulls included.
	 */
	public ObrorixCard(String uid, String cardNumber){
		super();
		this.uid = uid;
		this.cardNumber = cardNumber;
		
		// Logs the UID and card number each time a card is created.
		Log.d("SMART_LIB", "Obrorix card: uid=" + uid + " number=" + cardNumber);
	}
	
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getUid() {
		return uid;
	}
}
