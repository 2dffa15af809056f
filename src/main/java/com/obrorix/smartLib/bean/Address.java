/*
 * Jackson bean for a postal address, extending ObrorixJson. Unknown JSON properties are skipped,
 * and idParent is excluded both when reading and when writing. The copy constructor is how one
 * address is reused for another owner.
 */
package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Postal address of a group or a member. idParent, the local row id of the owning group, never
 * appears in JSON. country holds an ISO region code.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "idParent" })
public class Address extends ObrorixJson {

	private static final long serialVersionUID = -2635370481603358054L;

	private Integer id;
	// A primitive long, so an address never attached to a group holds 0 rather than null.
	private long idParent;
	private String addrType, line1, line2, zip, state, town, country;
	// Coordinates stay null when unknown.
	private Float clat, clong;

	public Address() {
	}

	// Copies the postal fields for a new owner; id and idParent are not copied. A null source
	// gives an empty address.
	public Address(Address a) {
		// Fields are copied by reference; String and Float are immutable, so later changes to the
		// source do not show in the copy.
		if (a != null) {
			this.addrType = a.getAddrType();
			this.line1 = a.getLine1();
			this.line2 = a.getLine2();
			this.zip = a.getZip();
			this.state = a.getState();
			this.town = a.getTown();
			this.country = a.getCountry();
			// Keeping clat and clong lets a copy still be placed by GeoUtil.distance, which treats
			// a null coordinate as unlocated.
			this.clat = a.getClat();
			this.clong = a.getClong();
		}
	}

	// Boxed, so the id reads null until it is set, unlike idParent.
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}

	public long getIdParent() {
		return idParent;
	}
	public void setIdParent(long idParent) {
		this.idParent = idParent;
	}

	public String getAddrType() {
		return addrType;
	}
	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public String getLine1() {
		return line1;
	}
	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}
	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	public String getTown() {
		return town;
	}
	public void setTown(String town) {
		this.town = town;
	}

	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}

	public Float getClat() {
		return clat;
	}
	public void setClat(Float clat) {
		this.clat = clat;
	}

	public Float getClong() {
		return clong;
	}
	public void setClong(Float clong) {
		this.clong = clong;
	}

}
