/*
 * Jackson bean holding a type label plus twenty optional values, ten strings and ten Doubles;
 * unknown JSON properties are ignored. It is filled either field by field through the setters, as
 * Jackson does, or all at once with the 21-argument constructor.
 */
package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Criteria values of a member: cc1 to cc10 hold text values, cn1 to cn10 numeric ones. Not to be
 * confused with com.obrorix.smartLib.common.Criteria, the DAO query filter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Criteria extends ObrorixJson {

	private static final long serialVersionUID = -8907033660760357993L;

	/**
	 * A free-text label for the set; nothing here limits it to fixed values.
	 */
	private String type;
	private String cc1, cc2, cc3, cc4, cc5, cc6, cc7, cc8, cc9, cc10;
	/**
	 * Boxed Doubles, so an unset numeric criterion is null rather than 0.0.
	 */
	private Double cn1, cn2, cn3, cn4, cn5, cn6, cn7, cn8, cn9, cn10;

	/**
	 * Needed by Jackson, which creates the bean empty and then calls the setters.
	 */
	public Criteria() {
	}

	/**
	 * Argument order matters: type, then cc1 to cc10, then cn1 to cn10. Swapping two strings or
	 * two Doubles still compiles and stores the values in the wrong slots.
	 */
	public Criteria(String type,
			String cc1, String cc2, String cc3, String cc4, String cc5,
			String cc6, String cc7, String cc8, String cc9, String cc10,
			Double cn1, Double cn2, Double cn3, Double cn4, Double cn5,
			Double cn6, Double cn7, Double cn8, Double cn9, Double cn10) {
		this.type = type;
		this.cc1 = cc1;
		this.cc2 = cc2;
		this.cc3 = cc3;
		this.cc4 = cc4;
		this.cc5 = cc5;
		this.cc6 = cc6;
		this.cc7 = cc7;
		this.cc8 = cc8;
		this.cc9 = cc9;
		this.cc10 = cc10;
		// Numeric values may be null, since every parameter is a boxed Double.
		this.cn1 = cn1;
		this.cn2 = cn2;
		this.cn3 = cn3;
		this.cn4 = cn4;
		this.cn5 = cn5;
		this.cn6 = cn6;
		this.cn7 = cn7;
		this.cn8 = cn8;
		this.cn9 = cn9;
		this.cn10 = cn10;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Each getter and setter pair follows the cc and cn field names exactly, which is how Jackson
	 * maps them to the JSON keys cc1 to cn10.
	 */
	public String getCc1() {
		return cc1;
	}
	public void setCc1(String cc1) {
		this.cc1 = cc1;
	}

	public String getCc2() {
		return cc2;
	}
	public void setCc2(String cc2) {
		this.cc2 = cc2;
	}

	public String getCc3() {
		return cc3;
	}
	public void setCc3(String cc3) {
		this.cc3 = cc3;
	}

	public String getCc4() {
		return cc4;
	}
	public void setCc4(String cc4) {
		this.cc4 = cc4;
	}

	public String getCc5() {
		return cc5;
	}
	public void setCc5(String cc5) {
		this.cc5 = cc5;
	}

	public String getCc6() {
		return cc6;
	}
	public void setCc6(String cc6) {
		this.cc6 = cc6;
	}

	public String getCc7() {
		return cc7;
	}
	public void setCc7(String cc7) {
		this.cc7 = cc7;
	}

	public String getCc8() {
		return cc8;
	}
	public void setCc8(String cc8) {
		this.cc8 = cc8;
	}

	public String getCc9() {
		return cc9;
	}
	public void setCc9(String cc9) {
		this.cc9 = cc9;
	}

	public String getCc10() {
		return cc10;
	}
	public void setCc10(String cc10) {
		this.cc10 = cc10;
	}

	/**
	 * The cn getters return the Double as stored; a caller that unboxes an unset value to double
	 * gets a NullPointerException.
	 */
	public Double getCn1() {
		return cn1;
	}
	public void setCn1(Double cn1) {
		this.cn1 = cn1;
	}

	public Double getCn2() {
		return cn2;
	}
	public void setCn2(Double cn2) {
		this.cn2 = cn2;
	}

	public Double getCn3() {
		return cn3;
	}
	public void setCn3(Double cn3) {
		this.cn3 = cn3;
	}

	public Double getCn4() {
		return cn4;
	}
	public void setCn4(Double cn4) {
		this.cn4 = cn4;
	}

	public Double getCn5() {
		return cn5;
	}
	public void setCn5(Double cn5) {
		this.cn5 = cn5;
	}

	public Double getCn6() {
		return cn6;
	}
	public void setCn6(Double cn6) {
		this.cn6 = cn6;
	}

	public Double getCn7() {
		return cn7;
	}
	public void setCn7(Double cn7) {
		this.cn7 = cn7;
	}

	public Double getCn8() {
		return cn8;
	}
	public void setCn8(Double cn8) {
		this.cn8 = cn8;
	}

	public Double getCn9() {
		return cn9;
	}
	public void setCn9(Double cn9) {
		this.cn9 = cn9;
	}

	public Double getCn10() {
		return cn10;
	}
	public void setCn10(Double cn10) {
		this.cn10 = cn10;
	}

}
