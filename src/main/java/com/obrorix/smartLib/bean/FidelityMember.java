/*
 * Represents a member record mapped to and from JSON by Jackson. It holds identity and contact
 * fields, an Address, a Group, a Criteria, numeric point, credit and CA counters, and opt-in
 * flags. Counters start at zero and opt-ins start off except mailoptin, so a member read from JSON
 * that omits them gets these values. Dates go through custom serializers, but the class-level
 * annotation keeps dateCreate out of JSON altogether. Apart from toString, each method only reads
 * or writes one field.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.obrorix.smartLib.util.JsonDateTimeSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Naming dateCreate in value makes Jackson ignore that property in both directions, so the
 * serializer and deserializer annotations on its getter and setter are not applied when converting
 * to or from JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = "dateCreate")
@JsonSubTypes({
	@JsonSubTypes.Type(name = "group", value = Group.class),
	@JsonSubTypes.Type(name = "address", value = Address.class),
	@JsonSubTypes.Type(name = "criteria", value = Criteria.class)
})

public class FidelityMember extends ObrorixJson{
	// Source code constants; no method of this class refers to them.
	public static final String FID_MOBILE_SRC = "LAM";
	public static final String FID_TABLET_SRC = "LOT";
	private static final long serialVersionUID = 6105304633188097317L;
	private String gender;
	private String email;
	private String cardnumber;
	private String uid;
	private String firstname;
	private Date dateCreate;
	private Address address;
	// id is a String here, unlike the Integer ids of CriteriaDef and FidProgram, and globalGroup
	// below is a plain Integer rather than a Group.
	private String id;
	private String uniqueId;
	private Date birthday;
	private Group group;
	private Integer globalGroup;
	private Integer idAlpha;
	private String pass;
	private String pseudo;
	private String mobile;

	
	private String defaultLanguage;
	
	private String actif;
	private String type;
	private String src;
	private String name;	
	private String fidProgramCode;	
	private Date dateRenew;
	
	// Points are whole numbers while credits and CA amounts are doubles; all are primitives
	// starting at 0, so they are never null.
	private int nbPoint = 0;
	private int cumulPoint = 0;
	private double nbCredit = 0;
	private double cumulCredit = 0;
	private double montantCA = 0;
	private double cumulCA = 0;
	
	// Boxed flags with non-null starting values, of which only mailoptin starts TRUE; an explicit
	// JSON null or a setter call with null can still make any of them null.
	private Boolean smsoptin 		= Boolean.FALSE;
	private Boolean emailoptin 		= Boolean.FALSE;
	private Boolean mailoptin 		= Boolean.TRUE;
	private Boolean partneroptin 	= Boolean.FALSE; 
	
	private String image = null;
	private Criteria criteria;
	
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCardnumber() {
		return cardnumber;
	}
	public void setCardnumber(String cardnumber) {
		this.cardnumber = cardnumber;
	}
	public String getUid() {
		return uid;
	}
	@JsonDeserialize(contentAs = String.class)
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getFirstname() {
		return firstname;
	}
	public String getName() {
		return name;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateCreate() {
		return dateCreate;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}
	public Address getAddress() {
		return address;
	}
	public void setAddress(Address address) {
		this.address = address;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	public String getUniqueId() {
		return uniqueId;
	}
	public void setGroup(Group group) {
		this.group = group;
	}
	public Group getGroup() {
		return group;
	}
	public void setGlobalGroup(Integer globalGroup) {
		this.globalGroup = globalGroup;
	}
	public Integer getGlobalGroup() {
		return globalGroup;
	}
	// birthday and dateRenew are written with JsonDateSerializer, while dateCreate's getter uses
	// JsonDateTimeSerializer; all three setters read through JsonDateDeserializer.
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getBirthday() {
		return birthday;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getMobile() {
		return mobile;
	}
	public int getNbPoint() {
		return nbPoint;
	}
	public void setNbPoint(int nbPoint) {
		this.nbPoint = nbPoint;
	}
	public int getCumulPoint() {
		return cumulPoint;
	}
	public void setCumulPoint(int cumulPoint) {
		this.cumulPoint = cumulPoint;
	}
	public double getNbCredit() {
		return nbCredit;
	}
	public void setNbCredit(double nbCredit) {
		this.nbCredit = nbCredit;
	}
	public double getCumulCredit() {
		return cumulCredit;
	}
	public void setCumulCredit(double cumulCredit) {
		this.cumulCredit = cumulCredit;
	}
	public double getMontantCA() {
		return montantCA;
	}
	public void setMontantCA(double montantCA) {
		this.montantCA = montantCA;
	}
	public double getCumulCA() {
		return cumulCA;
	}
	public void setCumulCA(double cumulCA) {
		this.cumulCA = cumulCA;
	}
	public Boolean getSmsoptin() {
		return smsoptin;
	}
	public void setSmsoptin(Boolean smsoptin) {
		this.smsoptin = smsoptin;
	}
	public Boolean getEmailoptin() {
		return emailoptin;
	}
	public void setEmailoptin(Boolean emailoptin) {
		this.emailoptin = emailoptin;
	}
	public Boolean getMailoptin() {
		return mailoptin;
	}
	public void setMailoptin(Boolean mailoptin) {
		this.mailoptin = mailoptin;
	}
	public Boolean getPartneroptin() {
		return partneroptin;
	}
	public void setPartneroptin(Boolean partneroptin) {
		this.partneroptin = partneroptin;
	}
	
	
	
	// Null parts print as "null": firstname "Ana" with no name gives "Ana null".
	public String toString(){
		return getFirstname() + " " + getName();
	}
	
	public void setIdAlpha(Integer idAlpha) {
		this.idAlpha = idAlpha;
	}
	public Integer getIdAlpha() {
		return idAlpha;
	}
	public String getPass() {
		return pass;
	}
	// Stored exactly as given; this class applies no transformation to the value.
	public void setPass(String pass) {
		this.pass = pass;
	}
	public String getPseudo() {
		return pseudo;
	}
	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getActif() {
		return actif;
	}
	public void setActif(String actif) {
		this.actif = actif;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSrc() {
		return src;
	}
	public void setSrc(String src) {
		this.src = src;
	}	
	public Criteria getCriteria() {
		return criteria;
	}
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateRenew() {
		return dateRenew;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateRenew(Date dateRenew) {
		this.dateRenew = dateRenew;
	}
	
	public String getFidProgramCode() {
		return fidProgramCode;
	}
	public void setFidProgramCode(String fidProgramCode) {
		this.fidProgramCode = fidProgramCode;
	}
	
	public String getDefaultLanguage() {
		return defaultLanguage;
	}
	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
	
	
}
