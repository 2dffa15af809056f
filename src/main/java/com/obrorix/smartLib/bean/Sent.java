/*
 * Extends AdEvent with one record of something sent: the Campaign it belongs to, the media used
 * and a used flag. uid and idCampaign are ignored in JSON in both directions and are set only from
 * code. The campaign is read through JsonCampaignDeserializer.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonCampaignDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true, value = { "uid", "idCampaign" })
@JsonSubTypes({ @JsonSubTypes.Type(name = "campaign", value = Campaign.class) })
public class Sent extends AdEvent {

	private static final long serialVersionUID = 6053187304608491100L;

	private Integer uid;
	private Integer idCampaign;
	private String media;
	private Campaign campaign;
	// Starts as FALSE, but setUsed accepts null.
	private Boolean used = Boolean.FALSE;

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public Integer getIdCampaign() {
		return idCampaign;
	}

	public void setIdCampaign(Integer idCampaign) {
		this.idCampaign = idCampaign;
	}

	// Only the setter carries the custom deserializer. Reading uses JsonCampaignDeserializer,
	// while writing falls back to Jackson's default handling of Campaign through getCampaign.
	@JsonDeserialize(using = JsonCampaignDeserializer.class)
	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getMedia() {
		return media;
	}

	public Boolean getUsed() {
		return used;
	}

	public void setUsed(Boolean used) {
		this.used = used;
	}

}
