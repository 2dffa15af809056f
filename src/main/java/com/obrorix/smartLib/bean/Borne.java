/*
 * Jackson bean with two string identifiers of a terminal, idExternal and uuid; unknown JSON
 * properties are ignored, and both fields stay null until set.
 */
package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Terminal, looked up by idExternal and uuid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Borne extends ObrorixJson {

	private static final long serialVersionUID = -1784645681136965349L;

	private String idExternal;
	private String uuid;

	public String getIdExternal() {
		return idExternal;
	}
	public void setIdExternal(String idExternal) {
		this.idExternal = idExternal;
	}

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
