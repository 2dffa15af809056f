/*
 * Bean for one event, tied to a group and a member, that Jackson reads and writes; toJSON from
 * ObrorixJson gives its JSON with null fields left out. Unknown JSON keys are skipped on reading,
 * and idMember and idGroup are kept out of JSON in both directions, so only the nested group and
 * member travel. Each date accessor pairs JsonDateTimeSerializer for writing with
 * JsonDateDeserializer for reading.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateTimeSerializer;
import com.obrorix.smartLib.util.JsonMemberDeserializer;
import com.obrorix.smartLib.util.JsonMemberSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Bean used to transmit events.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true, value = {"idMember", "idGroup"})
@JsonSubTypes(
   { @Type(name = "group", value = Group.class),
    	@Type(name = "member", value = FidelityMember.class)
     }
)
public class AdEvent extends ObrorixJson {

	private static final long serialVersionUID = 4820584812264604382L;
	// Strings for the type field; setType does not check values against them, and casing differs
	// (LOGIN versus addPoint), so compare them exactly.
	public static final String EVENT_TYPE_LOGIN = "LOGIN";
	public static final String EVENT_UNIVERS_CHECKIN = "CHECKIN";
	public static final String EVENT_UNIVERS_PUNCHIN = "PUNCHIN";
	public static final String EVENT_TYPE_ADDPT = "addPoint";
	public static final String EVENT_TYPE_ADDCA = "addCA";
	public static final String EVENT_TYPE_BADGE = "BADGE";
	public static final String EVENT_TYPE_NOTE = "NOTE";
	public static final String EVENT_TYPE_ADD_CREDIT = "addCredit";
	public static final String EVENT_TYPE_RESA = "RESA";


	
	private Integer id;
	
	private String type;
	
	private String message; 
	
	private String comment;
	
	// The date annotations sit on getters for writing and on setters for reading, so changing a
	// format means editing both sides.
	private Date date, startDate, endDate;
	
	private Double fvalue;
	
	private Group group;
	
	private FidelityMember member;
	
	// idMember, idGroup : ignored in Json serialization
	private Integer idMember, idGroup;
	
	private String user;
	
	// Flags start null; since toJSON omits nulls, an unset flag is absent from the output rather
	// than written as false.
	private Boolean status1=null, status2=null, status3=null;
	// Each flag has its own update date, and setting a flag leaves its date untouched, so the two
	// are set separately.
	private Date dateUpdateStatus1 =null, dateUpdateStatus2=null, dateUpdateStatus3 =null;
	
	// Jackson uses this no-argument constructor to create the bean before calling setters.
	public AdEvent() {		
	}
	
	// Sets only the type; all other fields stay null.
	public AdEvent(String type) {		
		setType(type);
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDate() {
		return date;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDate(Date date) {
		this.date = date;
	}
	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getStartDate() {
		return startDate;
	}
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setStartDate(Date date) {
		this.startDate = date;
	}
	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getEndDate() {
		return endDate;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setEndDate(Date date) {
		this.endDate = date;
	}
	// Optional numeric value; null until set and then omitted from JSON.
	public Double getFvalue() {
		return fvalue;
	}

	public void setFvalue(Double fvalue) {
		this.fvalue = fvalue;
	}

	// The member goes through JsonMemberSerializer and JsonMemberDeserializer, so those classes,
	// not this bean's fields, fix its JSON shape.
	@JsonSerialize(using = JsonMemberSerializer.class)
	public FidelityMember getMember() {
		return member;
	}
	@JsonDeserialize(using = JsonMemberDeserializer.class)
	public void setMember(FidelityMember member) {
		this.member = member;
	}
	
	// Not in JSON, so a value set here lasts only in the Java object and in Java serialization,
	// where the field is kept.
	public Integer getIdMember() {
		return idMember;
	}

	public void setIdMember(Integer idMember) {
		this.idMember = idMember;
	}

	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}

	public Boolean getStatus1() {
		return status1;
	}

	public void setStatus1(Boolean status1) {
		this.status1 = status1;
	}

	public Boolean getStatus2() {
		return status2;
	}

	public void setStatus2(Boolean status2) {
		this.status2 = status2;
	}

	public Boolean getStatus3() {
		return status3;
	}

	public void setStatus3(Boolean status3) {
		this.status3 = status3;
	}

	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateUpdateStatus1() {
		return dateUpdateStatus1;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateUpdateStatus1(Date dateUpdateStatus1) {
		this.dateUpdateStatus1 = dateUpdateStatus1;
	}
	
	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateUpdateStatus2() {
		return dateUpdateStatus2;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateUpdateStatus2(Date dateUpdateStatus2) {
		this.dateUpdateStatus2 = dateUpdateStatus2;
	}
	
	@JsonSerialize(using = JsonDateTimeSerializer.class)
	public Date getDateUpdateStatus3() {
		return dateUpdateStatus3;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateUpdateStatus3(Date dateUpdateStatus3) {
		this.dateUpdateStatus3 = dateUpdateStatus3;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	
}
