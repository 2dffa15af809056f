/*
 * Holds a program rule's id, description and type as a Jackson bean that ignores unknown
 * properties, along with a set of string ids for rule templates.
 */
package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FidProgramRule extends ObrorixJson implements Serializable {

/**
 * These template ids are static but not final, so any code can reassign them at run time.
 */
public static String TEMPLATE_DEFAULT_ID = "DEFAULT";
public static String TEMPLATE_CT_ID = "CT";
public static String TEMPLATE_CA_ID = "CA";
public static String TEMPLATE_BIRTHDAY_ID = "BIRTHDAY";
public static String TEMPLATE_WELCOME_ID = "WELCOME";
public static String TEMPLATE_SC_ID = "SC";
public static String TEMPLATE_GIFT_ID = "GIFT";
public static String TEMPLATE_SPONSOR_ID = "SPONSOR";
public static String TEMPLATE_SPONSORED_ID = "SPONSORED";
public static String TEMPLATE_CAGN_ID = "CAGN";

	private static final long serialVersionUID = -4434650561002982835L;
	
	private String descr;
	private Integer id;
	/**
	 * Explicitly null; a rule has no type until setType is called.
	 */
	private String type = null;
	
	public String getDescr() {
		return descr;
	}
	public Integer getId() {
		return id;
	}
		
	public String getType() {
		return type;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public void setType(String type) {
		this.type = type;
	}
	
}
