/*
 * Describes one criterion definition exchanged as JSON through Jackson, with unknown properties
 * ignored and its group typed as Group. New instances start with type ALPHA, number 0 and visible
 * true. The short constructor keeps those values, while the long one overwrites them with whatever
 * it is passed, nulls included. setLovId turns an empty list id into null. clone builds its copy
 * through the setters, so that rule and the null guards on number and visibility also shape every
 * copy.
 */
package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
	@JsonSubTypes.Type(name = "group", value = Group.class)
})
public class CriteriaDef extends ObrorixJson {

	// Allowed values for the type field; TYPE_ALPHA is also its initial value.
	public static final String TYPE_ALPHA = "ALPHA";
	public static final String TYPE_NUM = "NUM";
	public static final String TYPE_DATE = "DATE";
	public static final String TYPE_BOOLEAN = "BOOLEAN";
	
	private static final long serialVersionUID = -2790168991474153490L;
	
	private Integer id;
	private int extId;
	private String objectType;
	private String critere;
	private String critereDescr;
	private Integer numeroCrit = 0;
	private String type = TYPE_ALPHA;
	private Group group;
	private String subtype;
	private String special;
	private String lovId;
	private Boolean visible = true;
	private String longDescr;
	private String defaultValue;
	private int inherit;
	
	public CriteriaDef() {
	}
	
	// Leaves type as ALPHA, visible as true, and subtype, special and lovId as null; neither
	// constructor sets id.
	public CriteriaDef(int extId, String objectType, String critere, String critereDescr, Integer numeroCrit, Group group) {
		
		this.extId = extId;
		this.objectType = objectType;
		this.critere = critere;
		this.critereDescr = critereDescr;
		this.numeroCrit = numeroCrit;
		this.group = group;
	}
	
	// Assigns lovId directly rather than through setLovId, so an empty string passed here is kept
	// as is until the object is cloned.
	public CriteriaDef(int extId, String objectType, String critere,
			String critereDescr, Integer numeroCrit, String type,
			String subtype, String special, Boolean visible, String lovId, Group group) {
		this.extId = extId;
		this.objectType = objectType;
		this.critere = critere;
		this.critereDescr = critereDescr;
		this.numeroCrit = numeroCrit;
		this.type = type;
		this.subtype = subtype;
		this.special = special;
		this.visible = visible;
		this.lovId = lovId;
		this.group = group;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public int getExtId() {
		return extId;
	}
	public void setExtId(int extId) {
		this.extId = extId;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public String getCritere() {
		return critere;
	}
	public void setCritere(String critere) {
		this.critere = critere;
	}
	public String getCritereDescr() {
		return critereDescr;
	}
	public void setCritereDescr(String critereDescr) {
		this.critereDescr = critereDescr;
	}
	public Integer getNumeroCrit() {
		return numeroCrit;
	}
	public void setNumeroCrit(Integer numeroCrit) {
		this.numeroCrit = numeroCrit;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSubtype() {
		return subtype;
	}
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}
	public String getSpecial() {
		return special;
	}
	public void setSpecial(String special) {
		this.special = special;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public String getLovId() {
		return lovId;
	}

	public void setLovId(String lovId) {
		// an empty id is stored as null
		if (lovId != null && lovId.equals("")) {
			this.lovId = null;
		} else{
			this.lovId = lovId;
		}
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
	
	// Null parts print as "null": objectType "CLIENT", subtype null, critere "AGE" and
	// critereDescr "Age" give "CLIENT.null.AGE:Age".
	public String toString(){
		return new StringBuilder().append(objectType).append(".").append(subtype).append(".").append(critere).append(":").append(critereDescr).toString();
	}

	public String getLongDescr() {
		return longDescr;
	}

	public void setLongDescr(String longDescr) {
		this.longDescr = longDescr;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	// The int field is boxed on return, so this never returns null.
	public Integer getInherit() {
		return inherit;
	}

	// Unboxes into the int field, so passing null throws NullPointerException.
	public void setInherit(Integer inherit) {
		this.inherit = inherit;
	}
	
	// Public entry point to the protected clone below.
	public Object cloneCriteriaDef() throws CloneNotSupportedException{
        return clone();
    }
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Builds a fresh instance through the setters instead of calling Object.clone, so no
		// Cloneable check takes place and the declared exception is never thrown here. id is not
		// copied, so the copy's id is null. group is the same Group object as the source's.
		CriteriaDef newCriteriaDef = new CriteriaDef();
		
		newCriteriaDef.setCritere(this.critere);
		newCriteriaDef.setCritereDescr(this.critereDescr);
		newCriteriaDef.setDefaultValue(this.defaultValue);
		newCriteriaDef.setExtId(this.extId);
		newCriteriaDef.setInherit(this.inherit);
		newCriteriaDef.setGroup(this.group);
		newCriteriaDef.setLongDescr(this.longDescr);
		// Going through the setter means an empty lovId stored by the long constructor becomes
		// null in the copy.
		newCriteriaDef.setLovId(this.lovId);
		// When numeroCrit is null the copy keeps its initial 0 instead of null; a null visible
		// likewise leaves the copy at true.
		if(null != this.numeroCrit){
			newCriteriaDef.setNumeroCrit(this.numeroCrit);
		}
		newCriteriaDef.setObjectType(this.objectType);
		newCriteriaDef.setSpecial(this.special);
		newCriteriaDef.setSubtype(this.subtype);
		newCriteriaDef.setType(this.type);
		if(null != this.visible){
			newCriteriaDef.setVisible(visible);
		}
		
		return newCriteriaDef;
	}
}
