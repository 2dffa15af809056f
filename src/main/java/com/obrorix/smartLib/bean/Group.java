/*
 * A JSON-mapped bean for one group record: its identity, descriptive texts, contact details,
 * nested Address, dates, wallet and sharing settings, and management type. Jackson reads and
 * writes it through the getters and setters. Both date properties pass through JsonDateSerializer
 * on write and JsonDateDeserializer on read. The properties uid, image, favorite, imgUrl and
 * ofTheDay are left out of JSON in both directions, so they hold only what code sets. Equality and
 * hashing depend on id alone.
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
 * With ignoreUnknown, extra JSON fields are skipped instead of failing deserialization. Each name
 * in value is ignored both when reading and when writing, so those fields never travel through
 * JSON.
 */
@JsonIgnoreProperties(ignoreUnknown=true, value = {"uid","image","favorite","imgUrl","ofTheDay"})
@JsonSubTypes({
	// Registers Address under the type name "address".
	@JsonSubTypes.Type(name="address", value=Address.class)
	})

public class Group extends  ObrorixJson {


	// Values meant for managementType. setManagementType does not check its input, so any string,
	// including null, can be stored.
	public static final String MANAGEMENT_TYPE_FRANCHISEE = "FRANCHISEE";
	public static final String MANAGEMENT_TYPE_BRANCH = "BRANCH";
	public static final String MANAGEMENT_TYPE_ASSOCIATION = "ASSOCIATION";
	public static final String MANAGEMENT_TYPE_INDEPENDENT = "INDEPENDENT";
	public static final String MANAGEMENT_TYPE_UNKNOWN = "UNKNOWN";



	// Version stamp for Java serialization. Changing it stops instances serialized under the old
	// stamp from being read back.
	private static final long serialVersionUID = 1440928412178651151L;

	// Excluded from JSON by the class-level ignore list. It is set only from code.
	private Integer uid;
	private Integer id;
	private String idExternal;
	private String codeGroup;
	private String companyBrief;
	private String companyName;
	private String type;
	private String descrGroup;
	private String salesDescr;
	private String shortSalesDescr;
    private Date dateCreate;
    private Address address;
    private Boolean sharingMember;
	private Integer walletLevel;
    private Date dateValidUntil;
    private String tel;
    private String tel2;
    private String webSite;
    private String email;
	// A primitive, so it reads 0 until it is set. Like image, imgUrl and ofTheDay, it is excluded
	// from JSON.
	private int favorite;
	private String image;
	private String tags;
	private String imgUrl;
	private String defaultImage;
	private String apikey;
	private Integer globalGroup;
	private Integer associationGroup;
	private String defaultCurrency;
	private String managementType;
	private Integer ofTheDay;
	private String openingHours;
	
	

	public Group(){
		
	}
	
	// Parses the text as a decimal integer: "42" gives id 42. Null, empty or non-numeric text
	// throws NumberFormatException, and all other fields stay unset.
	public Group(String idGroup){
		this.id=Integer.parseInt(idGroup);
	}
	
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
	public String getCodeGroup() {
		return codeGroup;
	}
	public void setCodeGroup(String codeGroup) {
		this.codeGroup = codeGroup;
	}
	public String getCompanyBrief() {
		return companyBrief;
	}
	public void setCompanyBrief(String companyBrief) {
		this.companyBrief = companyBrief;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDescrGroup() {
		return descrGroup;
	}
	public void setDescrGroup(String descrGroup) {
		this.descrGroup = descrGroup;
	}
	public String getSalesDescr() {
		return salesDescr;
	}
	public void setSalesDescr(String salesDescr) {
		this.salesDescr = salesDescr;
	}

	public String getShortSalesDescr() {
		return shortSalesDescr;
	}

	public void setShortSalesDescr(String shortSalesDescr) {
		this.shortSalesDescr = shortSalesDescr;
	}

	// Writes this date through JsonDateSerializer. The setter below reads it with
	// JsonDateDeserializer, so the two must agree on the format for a written Group to be read
	// back.
	@JsonSerialize(using = JsonDateSerializer.class)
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

	public Boolean getSharingMember() {
		return sharingMember;
	}
	public void setSharingMember(Boolean sharingMember) {
		this.sharingMember = sharingMember;
	}
	public Integer getWalletLevel() {
		return walletLevel;
	}
	public void setWalletLevel(Integer walletLevel) {
		this.walletLevel = walletLevel;
	}
	
	// Uses the same serializer and deserializer pair as dateCreate.
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateValidUntil() {
		return dateValidUntil;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateValidUntil(Date dateValidUntil) {
		this.dateValidUntil = dateValidUntil;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getTel2() {
		return tel2;
	}
	public void setTel2(String tel2) {
		this.tel2 = tel2;
	}
	public String getWebSite() {
		return webSite;
	}
	public void setWebSite(String webSite) {
		this.webSite = webSite;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	// Returns salesDescr as it is, so the result is null when salesDescr was never set.
	public String toString(){
		return this.getSalesDescr();
		
	}
	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}
	public int getFavorite() {
		return favorite;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getImage() {
		return image;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getDefaultImage() {
		return defaultImage;
	}
	public void setDefaultImage(String defaultImage) {
		this.defaultImage = defaultImage;
	}
	public String getApikey() {
		return apikey;
	}
	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
	public Integer getGlobalGroup() {
		return globalGroup;
	}
	public void setGlobalGroup(Integer globalGroup) {
		this.globalGroup = globalGroup;
	}
	public Integer getAssociationGroup() {
		return associationGroup;
	}
	public void setAssociationGroup(Integer associationGroup) {
		this.associationGroup = associationGroup;
	}
	    
	public String getDefaultCurrency() {
		return defaultCurrency;
	}
	
	public void setDefaultCurrency(String defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	} 
	    
	public String getManagementType() {
		return managementType;
	}
	
	public void setManagementType(String managementType) {
		this.managementType = managementType;
	}
	    
	public Integer getOfTheDay() {
		return ofTheDay;
	}
	
	public void setOfTheDay(Integer ofTheDay) {
		this.ofTheDay = ofTheDay;
	}
	
	public String getOpeningHours(){
		return this.openingHours;
	}
	
	public void setOpeningHours(String openingHours){
		this.openingHours=openingHours;
	}
	
	// Compares ids only. A group whose id is null is equal to no object. Any Group instance,
	// including a subclass, whose getId equals this id counts as equal, whatever its other fields
	// hold.
	@Override
    public boolean equals(Object o) {
		boolean result=false;
		if(o instanceof Group){
			if(this.id==null) return false;
			result=this.id.equals(((Group)o).getId());
		}
		return result;
    }

	// Matches equals: groups with the same id share a hash code.
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
	
	

		
}
