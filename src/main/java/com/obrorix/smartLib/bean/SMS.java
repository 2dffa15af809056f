/*
 * A JSON-mapped bean for one message definition: its texts, validity dates, coupon settings,
 * sending options, owning Group and delivery counters. The Boolean flags start at FALSE, the
 * counters at 0 and subject at the empty string, so a fresh instance has values there until a
 * setter replaces them. The four date properties are written with JsonDateSerializer and read with
 * JsonDateDeserializer. The class has no equals or hashCode of its own beyond what ObrorixJson
 * provides, and its setters validate nothing.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Unknown JSON fields are skipped rather than rejected. Unlike Group, no property is excluded
 * here.
 */
@JsonIgnoreProperties(ignoreUnknown=true)

@JsonSubTypes({
	// Registers Group under the type name "group".
	@JsonSubTypes.Type(name="group", value=Group.class)
	})
public class SMS extends ObrorixJson {

	private static final long serialVersionUID = -2438822284738648178L;

	
	private Integer id;
	
	private String type;
	
	private String idExternal;
	
	private String descr;
	
	private String brief;
	
	private String image;
	
	private String tags;
	
	// The wrapper starts at FALSE, but setInherit accepts null. Code that unboxes getInherit, or
	// any of the other Boolean flags here, must handle null itself.
	private Boolean inherit=Boolean.FALSE;
	
	private Boolean fidelOnly=Boolean.FALSE;

	private Integer seqOrder;

    private Date dateCreate;

    private Date dateValidFrom;

    private Date dateValidUntil;
	
    private Boolean locked=Boolean.FALSE;
    
    private Boolean publishable=Boolean.FALSE;

	// The nested Group is read and written under Group's own rules, so its uid, image, favorite,
	// imgUrl and ofTheDay never appear in this message's JSON.
	private Group group;
	
	private Integer globalGroup;
	
	private String messageType;
	
	// Unlike the Boolean flags, this primitive defaults to true and can never be null.
	private boolean takeCareOptin= true;

    private Date sendDate;
    
    private String couponValue;
    
    private String couponUnit;
    
    private Integer couponTime;
    
    // A primitive flag that starts false. Its getter uses the "is" prefix, which Jackson maps to
    // the property couponInAllPOS.
    private boolean couponInAllPOS= false ;
    
    private String shortTextContent;
    
    // The counters start at 0, and their setters check neither range nor order. For example,
    // nbSent may be set above nbMaxSent or to null.
    private Integer nbMaxSent= 0 ;
    private Integer nbSent= 0 ;
    private Integer nbError= 0 ;
    private Integer nbRead= 0 ;
    private Integer nbUsed= 0 ;
	private Integer nbDisplayed= 0 ;

	// Starts as the empty string rather than null, so a new instance writes "" for subject until
	// it is set.
	private String subject= "" ;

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

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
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

	public Integer getSeqOrder() {
		return seqOrder;
	}

	public void setSeqOrder(Integer seqOrder) {
		this.seqOrder = seqOrder;
	}

	// Each of the four date properties pairs JsonDateSerializer on its getter with
	// JsonDateDeserializer on its setter. Both annotations are needed for a round trip.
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

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}
	public Boolean getPublishable() {
		return publishable;
	}

	public void setPublishable(Boolean publishable) {
		this.publishable = publishable;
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

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	// Jackson treats this boolean "is" getter as the property takeCareOptin.
	public boolean isTakeCareOptin() {
		return takeCareOptin;
	}

	public void setTakeCareOptin(boolean takeCareOptin) {
		this.takeCareOptin = takeCareOptin;
	}

	// sendDate follows the same serializer and deserializer pair as the other dates.
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getSendDate() {
		return sendDate;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public String getCouponValue() {
		return couponValue;
	}

	public void setCouponValue(String couponValue) {
		this.couponValue = couponValue;
	}

	public String getCouponUnit() {
		return couponUnit;
	}

	public void setCouponUnit(String couponUnit) {
		this.couponUnit = couponUnit;
	}

	public Integer getCouponTime() {
		return couponTime;
	}

	public void setCouponTime(Integer couponTime) {
		this.couponTime = couponTime;
	}

	public boolean isCouponInAllPOS() {
		return couponInAllPOS;
	}

	public void setCouponInAllPOS(boolean couponInAllPOS) {
		this.couponInAllPOS = couponInAllPOS;
	}

	public Integer getNbMaxSent() {
		return nbMaxSent;
	}

	public void setNbMaxSent(Integer nbMaxSent) {
		this.nbMaxSent = nbMaxSent;
	}

	public Integer getNbSent() {
		return nbSent;
	}

	public void setNbSent(Integer nbSent) {
		this.nbSent = nbSent;
	}

	public Integer getNbError() {
		return nbError;
	}

	public void setNbError(Integer nbError) {
		this.nbError = nbError;
	}

	public Integer getNbRead() {
		return nbRead;
	}

	public void setNbRead(Integer nbRead) {
		this.nbRead = nbRead;
	}

	public Integer getNbUsed() {
		return nbUsed;
	}

	public void setNbUsed(Integer nbUsed) {
		this.nbUsed = nbUsed;
	}
	
	public Integer getNbDisplayed() {
		return nbDisplayed;
	}

	public void setNbDisplayed(Integer nbDisplayed) {
		this.nbDisplayed = nbDisplayed;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getShortTextContent() {
		return shortTextContent;
	}

	public void setShortTextContent(String shortTextContent) {
		this.shortTextContent = shortTextContent;
	}

}
