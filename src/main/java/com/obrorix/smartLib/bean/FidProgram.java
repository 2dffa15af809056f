/*
 * Carries a fidelity program's settings as a Jackson bean that ignores unknown JSON properties.
 * Two fields hold Group objects, and the two dates use custom Jackson converters on read and
 * write. Every other field passes straight through its getter and setter.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateTimeSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Both subtype names point at the same Group class, matching the two Group-typed fields group and
 * globalGroup.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({ 
	@JsonSubTypes.Type(name = "group", value = Group.class),
	@JsonSubTypes.Type(name = "globalGroup", value = Group.class)
})
public class FidProgram extends ObrorixJson{

	private static final long serialVersionUID = -2989104531898961339L;

	// All fields are object types with no initial value, so any property absent from the JSON
	// stays null, the Boolean flags included; callers must check for null before unboxing them.
	private Integer id;
	private String type;
	private String subtype;
	private String campaignGroupCode;
	private String idExternal;
	private String defaultLanguage;
	private String descr;
	private String brief;
	private String tags;
	private Boolean inherit;
	private Boolean fidelOnly;
	private Date dateCreate;
	private Date dateValidFrom;
	private Boolean locked;
	private Boolean archive;
	private Boolean publishable;
	private Boolean template;
	private Group group;
	private Group globalGroup;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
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
	public String getCampaignGroupCode() {
		return campaignGroupCode;
	}
	public void setCampaignGroupCode(String campaignGroupCode) {
		this.campaignGroupCode = campaignGroupCode;
	}
	public String getIdExternal() {
		return idExternal;
	}
	public void setIdExternal(String idExternal) {
		this.idExternal = idExternal;
	}
	public String getDefaultLanguage() {
		return defaultLanguage;
	}
	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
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
	
	// Written with JsonDateTimeSerializer but read with JsonDateDeserializer on the setter below,
	// so the output format and the accepted input format are defined in two separate helper
	// classes.
	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateCreate() {
		return dateCreate;
	}
	
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}
	
	// Uses the same pair of converters as dateCreate.
	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateValidFrom() {
		return dateValidFrom;
	}
	
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateValidFrom(Date dateValidFrom) {
		this.dateValidFrom = dateValidFrom;
	}
	public Boolean getLocked() {
		return locked;
	}
	public void setLocked(Boolean locked) {
		this.locked = locked;
	}
	public Boolean getArchive() {
		return archive;
	}
	public void setArchive(Boolean archive) {
		this.archive = archive;
	}
	public Boolean getPublishable() {
		return publishable;
	}
	public void setPublishable(Boolean publishable) {
		this.publishable = publishable;
	}
	public Boolean getTemplate() {
		return template;
	}
	public void setTemplate(Boolean template) {
		this.template = template;
	}
	
	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}
	// Held separately from group, though both reference Group objects.
	public Group getGlobalGroup() {
		return globalGroup;
	}
	public void setGlobalGroup(Group globalGroup) {
		this.globalGroup = globalGroup;
	}	
}
