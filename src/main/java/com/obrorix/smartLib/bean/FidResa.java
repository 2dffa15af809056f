/*
 * Reservation bean extending AdEvent; it adds a code, a quantity, a validity and the reserved
 * Item, which Jackson reads as a nested object. uid and idItem stay on the device, excluded from
 * JSON together with idMember and idGroup.
 */
package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;

/**
 * Gift reservation (com.obrorix.cat.FidResa), an event of type RESA on an item. This list replaces
 * AdEvent's, so it repeats idMember and idGroup next to the local uid and idItem.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "idMember", "idGroup", "uid", "idItem" })
@JsonSubTypes({ @JsonSubTypes.Type(name = "item", value = Item.class) })
public class FidResa extends AdEvent {

	private static final long serialVersionUID = 6895167876037260907L;

	private Integer uid;
	private String code;
	// Boxed, so a missing quantity or validity is null rather than 0.
	private Integer quantite;
	private Integer validite;
	// idItem and item are set independently; nothing here keeps idItem equal to the nested item's
	// id.
	private Integer idItem;
	private Item item;

	public Integer getUid() {
		return uid;
	}
	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	public Integer getQuantite() {
		return quantite;
	}
	public void setQuantite(Integer quantite) {
		this.quantite = quantite;
	}

	public Integer getValidite() {
		return validite;
	}
	public void setValidite(Integer validite) {
		this.validite = validite;
	}

	public Integer getIdItem() {
		return idItem;
	}
	public void setIdItem(Integer idItem) {
		this.idItem = idItem;
	}

	public Item getItem() {
		return item;
	}
	public void setItem(Item item) {
		this.item = item;
	}

}
