/*
 * Member variant adding two state integers and an old password, and hiding the listed inherited
 * fields from JSON in both directions.
 */
package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true, value = { "oldPassword", "nbPoint", "cumulPoint", "nbCredit",
		"cumulCredit", "montantCA", "cumulCA", "smsoptin", "emailoptin", "mailoptin", "partneroptin", "image",
		"cardnumber", "idAlpha", "dateRenew" })
public class AlphaMember extends FidelityMember {

	private static final long serialVersionUID = 5071602652848231707L;

	private Integer cardletState, midletState;
	
	private String oldPassword = null;
	
	public Integer getCardletState() {
		return cardletState;
	}

	public void setCardletState(Integer cardletState) {
		this.cardletState = cardletState;
	}

	public Integer getMidletState() {
		return midletState;
	}

	public void setMidletState(Integer midletState) {
		this.midletState = midletState;
	}

	// Falls back to the current password from getPass() while no old password is set, so it
	// returns null only if getPass() does.
	public String getOldPassword() {
		if (oldPassword == null) {
			return getPass();
		} else {
			return oldPassword;
		}
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
	
	
	
}
