/*
 * Bean for a coupon campaign that Jackson reads and writes, with toJSON from ObrorixJson omitting
 * null fields. uid, idGroup and ofTheDay are excluded from JSON in both directions, leaving the
 * nested group as the JSON link to a group. Its three dates use JsonDateSerializer for writing,
 * not the JsonDateTimeSerializer used by AdEvent and Catalog.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Bean used to transmit coupons
 * 
 */ 
@JsonIgnoreProperties(ignoreUnknown=true, value = {"uid", "idGroup", "ofTheDay"})
@JsonSubTypes(
    { 
     @Type(name = "group", value = Group.class)
     }
)
public class Campaign extends ObrorixJson {

	private static final long serialVersionUID = 5387741968544670166L;

	// Excluded from JSON, so it is set only from Java code; id is the identifier that travels.
	private Integer uid;
	
	private Integer id;
	
	private String idExternal;
	
	private String descr;

	private String image;
	
	private String shortTextContent;

	// All null until set, so a campaign without validity dates writes no date keys.
	private Date dateCreate, dateValidFrom, dateValidUntil;
	
	private Group group;
	
	// nbMaxSent and nbSent do travel in JSON; idGroup on the same line does not.
	private Integer idGroup, nbMaxSent, nbSent;
	
	private Integer ofTheDay;
	// Coupon value and unit are kept as strings, so no number parsing or rounding happens here.
	private String couponValue;
	private String couponUnit;
	
	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getIdExternal() {
		return idExternal;
	}

	public void setIdExternal(String idExternal) {
		this.idExternal = idExternal;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getShortTextContent() {
		return shortTextContent;
	}

	public void setShortTextContent(String shortTextContent) {
		this.shortTextContent = shortTextContent;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateCreate() {
		return dateCreate;
	}
	
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateValidFrom() {
		return dateValidFrom;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateValidFrom(Date dateValidFrom) {
		this.dateValidFrom = dateValidFrom;
	}
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateValidUntil() {
		return dateValidUntil;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateValidUntil(Date dateValidUntil) {
		this.dateValidUntil = dateValidUntil;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
	
	public Integer getIdGroup() {
		return idGroup;
	}
	
	public void setIdGroup(Integer idGroup) {
		this.idGroup = idGroup;
	}
	
	// Returns shortTextContent, which is null when unset; string concatenation then shows the text
	// null.
	public String toString() {
		return getShortTextContent();
	}
	
	public void setNbMaxSent(Integer nbMaxSent) {
		this.nbMaxSent = nbMaxSent;
	}
	
	public Integer getNbMaxSent() {
		return nbMaxSent;
	}
	
	public void setNbSent(Integer nbSent) {
		this.nbSent = nbSent;
	}
	
	public Integer getNbSent() {
		return nbSent;
	}
	
	public void setCouponValue(String couponValue) {
		this.couponValue = couponValue;
	}
	
	public String getCouponValue() {
		return couponValue;
	}
	
	public void setCouponUnit(String couponUnit) {
		this.couponUnit = couponUnit;
	}
	
	public String getCouponUnit() {
		return couponUnit;
	}

	// Excluded from JSON by the class annotation, so setting it affects only the Java object.
	public Integer getOfTheDay() {
		return ofTheDay;
	}

	public void setOfTheDay(Integer ofTheDay) {
		this.ofTheDay = ofTheDay;
	}
}
