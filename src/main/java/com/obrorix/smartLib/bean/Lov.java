/*
 * A JSON-mapped entry in a list of values: its position in seqOrder, the list it belongs to in
 * lovId, a message code, the value and an optional image. The convenience constructors fill the
 * descriptive fields and leave id unset.
 */
package com.obrorix.smartLib.bean;

public class Lov extends ObrorixJson {

	
	private static final long serialVersionUID = -7849951690502163565L;

	private Integer id;
	
	private Integer seqOrder;
	
	private String lovId;
	
	private String codeMessage;
	
	private String value;
	
    private String image;

	public Lov(){
		
	}
	
	/**
	 * Leaves id and image null. Use the five-argument form to set image as well.
	 */
	public Lov(Integer seqOrder, String lovId, String codeMessage, String value){
		this.seqOrder = seqOrder; 
		this.lovId= lovId;
		this.codeMessage= codeMessage;
		this.value= value;
	}
	
	public Lov(Integer seqOrder, String lovId, String codeMessage, String value, String image){
		this.seqOrder = seqOrder;
		this.lovId= lovId;
		this.codeMessage= codeMessage;
		this.value= value;
		this.image=image;
	}

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getSeqOrder() {
		return seqOrder;
	}
	public void setSeqOrder(Integer seqOrder) {
		this.seqOrder = seqOrder;
	}
	public String getLovId() {
		return lovId;
	}
	public void setLovId(String lovId) {
		this.lovId = lovId;
	}
	public String getCodeMessage() {
		return codeMessage;
	}
	public void setCodeMessage(String codeMessage) {
		this.codeMessage = codeMessage;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
	
	/**
	 * Joins value and seqOrder with a colon. For example, value "RED" with seqOrder 3 gives
	 * "RED:3", and a null field prints as "null".
	 */
	public String toString(){
		return value+":"+seqOrder;
	}
	
}
