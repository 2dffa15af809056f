/*
 * Catalog bean that Jackson reads and writes, with unknown keys skipped and toJSON from
 * ObrorixJson omitting nulls. The constructor fills brief, the three flags, publishable and two
 * dates, so those appear in the JSON of a fresh instance even if the caller sets nothing else. Its
 * dates use JsonDateTimeSerializer for writing and JsonDateDeserializer for reading.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateTimeSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Full catalog bean.
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSubTypes(
		 { 
		     
		     @Type(name = "group", value = Group.class),
		     @Type(name = "globalGroup", value = Group.class)
		     }
		)
public class Catalog extends ObrorixJson {
	private static final long serialVersionUID = 5476741516773835144L;
	
	// Values for type and subtype; the setters accept any string, so these constants are the only
	// spellings named in this bean.
	public static final String TYPE_CAT = "CAT";
	public static final String SUBTYPE_GIFT = "GIFT";
	
	// Integer ids and order start null and are left out of JSON until set.
	private Integer id, seqOrder, globalGroup;
	
	private String idExternal, type, subtype, descr, image, manager, tags;
	
	// dateValidUntil has no default, unlike the other two, so a new catalog writes no
	// dateValidUntil key.
	private Date dateCreate, dateValidFrom, dateValidUntil;
	
	private Boolean locked, inherit;
	
	private Group group;
	
	private Boolean fidelOnly;
	
	private String brief;
	
	private Boolean publishable;

	// Starts null like any unset field and is omitted from JSON until set.
	private String campaignGroupCode = null;
	
	// Defaults set every Boolean to false and brief to empty, so their getters never return null
	// unless a setter stores null.
	public Catalog(){
		brief = "";
		inherit = Boolean.FALSE;
		fidelOnly = Boolean.FALSE;
		// Two separate new Date() calls, so dateCreate and dateValidFrom can differ by a
		// millisecond; JSON reading replaces them only when the key is present.
		dateCreate = new Date();
		dateValidFrom = new Date();
		locked = Boolean.FALSE;
		publishable = Boolean.FALSE;
	}

	public String getCampaignGroupCode() {
		return campaignGroupCode;
	}

	public void setCampaignGroupCode(String campaignGroupCode) {
		this.campaignGroupCode = campaignGroupCode;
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


	public String getDescr() {
		return descr;
	}


	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	public String getBrief() {
		return brief;
	}
	
	public void setBrief(String brief) {
		this.brief = brief;
	}
	
	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getImage() {
		return image;
	}


	public void setImage(String image) {
		this.image = image;
	}


	public Boolean getInherit() {
		return inherit;
	}


	public void setInherit(Boolean inherit) {
		this.inherit = inherit;
	}


	public Boolean getFidelOnly() {
		return fidelOnly;
	}


	public void setFidelOnly(Boolean fidelOnly) {
		this.fidelOnly = fidelOnly;
	}


	public Integer getSeqOrder() {
		return seqOrder;
	}


	public void setSeqOrder(Integer seqOrder) {
		this.seqOrder = seqOrder;
	}

	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateCreate() {
		return dateCreate;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}

	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateValidFrom() {
		return dateValidFrom;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateValidFrom(Date dateValidFrom) {
		this.dateValidFrom = dateValidFrom;
	}

	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateValidUntil() {
		return dateValidUntil;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateValidUntil(Date dateValidUntil) {
		this.dateValidUntil = dateValidUntil;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public Group getGroup() {
		return group;
	}


	public void setGroup(Group group) {
		this.group = group;
	}
	
	public Integer getGlobalGroup() {
		return globalGroup;
	}
	
	public void setGlobalGroup(Integer globalGroup) {
		this.globalGroup = globalGroup;
	}
	
	public Boolean getPublishable() {
		return publishable;
	}
	public void setPublishable(Boolean publishable) {
		this.publishable = publishable;
	}
	
}
